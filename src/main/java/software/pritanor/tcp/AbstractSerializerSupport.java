/*
 * Gives subclasses JSON conversion through an injected Jackson mapper and a way to report
 * deserialization failures as application events. Mapper errors of any kind are rethrown as
 * IOException, so stream-based serializer code can propagate them with the checksigned exceptions
 * it already declares.
 */
package software.pritanor.tcp;

import java.io.IOException;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.serializer.TcpDeserializationExceptionEvent;
import org.springframework.integration.support.json.Jackson2JsonObjectMapper;

@RequiredArgsConstructor
public abstract class AbstractSerializerSupport {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * The event receives this zero-length buffer and an offset of -1 because the failing bytes are
     * not kept here.
     */
    private static final byte[] EMPTY_BUFFER = new byte[0];
    @NonNull
    private final Jackson2JsonObjectMapper jackson2JsonObjectMapper;
    @NonNull
    private final ApplicationEventPublisher eventPublisher;

    protected String toJson(JsonObject object) throws IOException {
        try {
            return jackson2JsonObjectMapper.toJson(object);
        } catch (Exception e) {
            throw new IOException("Failed to serialize", e);
        }
    }

    protected JsonObject fromJson(String json) throws IOException {
        log.trace("Creating object from given JSON string '{}' len", json.length());
        try {
            // Targets the JsonObject interface; its class-name type property tells the mapper
            // which concrete class to build.
            return jackson2JsonObjectMapper.fromJson(json, JsonObject.class);
        } catch (Exception e) {
            throw new IOException("Failed to create object from JSON", e);
        }
    }

    protected void publishEvent(Exception cause) {
        final TcpDeserializationExceptionEvent event = new TcpDeserializationExceptionEvent(
                this,
                cause,
                EMPTY_BUFFER,
                -1);
        eventPublisher.publishEvent(event);
    }

}
