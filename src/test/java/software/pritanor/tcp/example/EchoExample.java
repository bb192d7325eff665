/*
 * Wires a server and a client from the library's parts and runs an echo exchange between them. The
 * server's adapter factory stacks negotiation, heartbeat, async and error-logging interceptors;
 * the client's stacks negotiation, heartbeat and error logging. The client opens negotiation with
 * a Hello that holds its core id and its encrypted validation string. The server looks up the key
 * by core id, checks the string, switches its serializer and deserializer to encryption and
 * answers with Welcome. Welcome reaches the client's receive, which enables sending and
 * heartbeats, so texts sent before then wait in the client's queue.
 */
package software.pritanor.tcp.example;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;
import org.springframework.integration.ip.tcp.connection.AbstractClientConnectionFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorFactoryChain;
import org.springframework.integration.ip.tcp.connection.TcpNioServerConnectionFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import software.pritanor.crypto.DefaultStringCryptor;
import software.pritanor.crypto.StringCryptor;
import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp.NegotiationData;
import software.pritanor.tcp.client.SpringTcpClient;
import software.pritanor.tcp.client.SpringTcpClientAdapterFactory;
import software.pritanor.tcp.client.TcpClient;
import software.pritanor.tcp.client.connection.interceptor.heartbeat.ClientHeartBeatInterceptorFactory;
import software.pritanor.tcp.client.connection.interceptor.negotiation.ClientNegotiationConnectionInterceptor;
import software.pritanor.tcp.client.connection.interceptor.negotiation.ClientNegotiationConnectionInterceptorFactory;
import software.pritanor.tcp.client.connection.interceptor.negotiation.ClientNegotiationProcessor;
import software.pritanor.tcp.connection.interceptor.ErrorLoggingInterceptorFactory;
import software.pritanor.tcp.security.AccessKeyHolder;
import software.pritanor.tcp.security.DefaultAccessKeyFactory;
import software.pritanor.tcp.security.ValidationStringUtils;
import software.pritanor.tcp.server.SpringTcpServer;
import software.pritanor.tcp.server.SpringTcpServerAdapterFactory;
import software.pritanor.tcp.server.TcpServerException;
import software.pritanor.tcp.server.connection.interceptor.async.AsyncConnectionInterceptorFactory;
import software.pritanor.tcp.server.connection.interceptor.heartbeat.ServerHeartbeatInterceptorFactory;
import software.pritanor.tcp.server.connection.interceptor.negotiation.ServerNegotiationConnectionInterceptor;
import software.pritanor.tcp.server.connection.interceptor.negotiation.ServerNegotiationConnectionInterceptorFactory;
import software.pritanor.tcp.server.connection.interceptor.negotiation.ServerNegotiationProcessor;
import software.pritanor.tcp.server.connection.serializer.ServerJsonSerializer;

/**
 * The library as a caller uses it: an echo server and a client that negotiate on an access key,
 * then the client sends each argument and prints each answer.
 * <p>
 * {@code mvn -B -q test-compile exec:java -Dexec.args="PORT hello world"}
 */
public final class EchoExample {

    public static void main(String[] args) throws Exception {
        // The port comes first; every later argument is one message.
        int port = Integer.parseInt(args[0]);
        AccessKeyHolder accessKey = new DefaultAccessKeyFactory().create();
        // One count per message, so the wait ends once every echo has arrived.
        CountDownLatch answers = new CountDownLatch(args.length - 1);
        // The resources close in reverse order: the client first, then the server.
        try (AnnotationConfigApplicationContext server = startServer(port, accessKey);
             AnnotationConfigApplicationContext client = startClient(port, accessKey, answer -> {
                 System.out.println(answer);
                 answers.countDown();
             })) {
            for (int i = 1; i < args.length; i++) {
                // Queued until the Welcome enables sending.
                client.getBean(TcpClient.class).send(new Text(args[i]));
            }
            // Waits at most 10 s; missing answers are not reported.
            answers.await(10, TimeUnit.SECONDS);
        }
        // Idle pool threads of the connection factories would keep the JVM up for another minute.
        System.exit(0);
    }

    /**
     * The known keys are indexed by core id; toMap throws IllegalStateException if two keys share
     * one.
     */
    public static AnnotationConfigApplicationContext startServer(int port, AccessKeyHolder... knownKeys)
            throws TcpServerException {
        // This constructor registers EchoServer and also refreshes the context.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(EchoServer.class);
        EchoServer server = context.getBean(EchoServer.class);
        // The factory must be in place before startTcpServer.
        server.setSpringTcpServerAdapterFactory(new ServerFactory(context, Stream.of(knownKeys)
                .collect(Collectors.toMap(AccessKeyHolder::getCoreId, key -> key))));
        server.startTcpServer(port);
        return context;
    }

    public static AnnotationConfigApplicationContext startClient(int port, AccessKeyHolder accessKey,
                                                                 Consumer<String> answers) {
        // An empty context, so beans can be registered before refresh.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Registered for ClientFactory, which fetches it from the context.
        context.registerBean(ThreadPoolTaskScheduler.class);
        context.registerBean(EchoClient.class, () -> new EchoClient(answers));
        context.refresh();
        EchoClient client = context.getBean(EchoClient.class);
        client.setSpringTcpClientAdapterFactory(new ClientFactory(context, accessKey));
        client.connect(port);
        return context;
    }

    public static class EchoServer extends SpringTcpServer {
        @Override
        public void receive(JsonObject data, String connectionId) {
            // Casts to Text; any other JsonObject would throw ClassCastException.
            send(new Text("echo: " + ((Text) data).text), connectionId);
        }
    }

    static class ServerFactory extends SpringTcpServerAdapterFactory {
        private final ApplicationContext context;
        private final ServerNegotiationConnectionInterceptorFactory negotiation;

        ServerFactory(ApplicationContext context, Map<String, AccessKeyHolder> knownKeys) {
            super(context);
            this.context = context;
            // The supplier builds a new processor on each call, so each connection can keep its
            // own negotiated flag.
            this.negotiation = new ServerNegotiationConnectionInterceptorFactory(context,
                    () -> new ServerProcessor(knownKeys));
        }

        @Override
        protected void configureConnectionFactory(TcpNioServerConnectionFactory connectionFactory) {
            // In a Spring interceptor chain the first factory wraps the raw connection, so
            // incoming data passes negotiation before heartbeat, async and error logging.
            TcpConnectionInterceptorFactoryChain chain = new TcpConnectionInterceptorFactoryChain();
            chain.setInterceptor(negotiation, new ServerHeartbeatInterceptorFactory(context),
                    new AsyncConnectionInterceptorFactory(context), new ErrorLoggingInterceptorFactory(context));
            connectionFactory.setInterceptorFactoryChain(chain);
        }

        @Override
        protected void configureTcpSendingMessageHandler(TcpSendingMessageHandler handler) {
            // The negotiation factory gets the server's sending handler.
            negotiation.setTcpSendingMessageHandler(handler);
        }
    }

    /**
     * Checks the client's validation string against the access key of its core id, then encrypts
     * the rest of the connection's traffic with the communication key.
     */
    static class ServerProcessor implements ServerNegotiationProcessor {
        private final Map<String, AccessKeyHolder> knownKeys;
        private volatile boolean negotiated;

        ServerProcessor(Map<String, AccessKeyHolder> knownKeys) {
            this.knownKeys = knownKeys;
        }

        @Override
        public boolean isNegotiationRequired() {
            return !negotiated;
        }

        @Override
        public void handleNegotiation(NegotiationData data, ServerNegotiationConnectionInterceptor connection) {
            // Data that is not a Hello fails the cast, and an unknown core id is refused.
            AccessKeyHolder key = knownKeys.get(((Hello) data).coreId);
            if (key == null) {
                throw new IllegalStateException("Unknown core id");
            }
            StringCryptor cryptor = cryptor(key);
            // Decrypt throws CryptoException when the client used another key; otherwise the
            // suffix is stripped and the result must equal the key's validation string.
            if (!key.getValidationString().equals(ValidationStringUtils.removeSuffix(cryptor.decrypt(((Hello) data).validation)))) {
                throw new IllegalStateException("Validation failed");
            }
            ((ServerJsonSerializer) connection.getSerializer()).setStringCryptor(cryptor);
            ((ServerJsonSerializer) connection.getDeserializer()).setStringCryptor(cryptor);
            // Marked as negotiated before Welcome goes out, so a quick reply from the client
            // already finds the connection negotiated.
            negotiated = true;
            connection.sendNegotiationData(new Welcome());
        }
    }

    public static class EchoClient extends SpringTcpClient {
        private final Consumer<String> answers;

        EchoClient(Consumer<String> answers) {
            // A 1000 ms keep-alive interval.
            super(1000);
            this.answers = answers;
        }

        void connect(int port) {
            connect("localhost", port);
        }

        @Override
        public void receive(JsonObject message) {
            // Welcome is the server's acceptance; only then do queued texts and heartbeats start.
            if (message instanceof Welcome) {
                enableSending();
                enableHeartbeat();
            } else {
                // Any other message is taken to be an echoed Text.
                answers.accept(((Text) message).text);
            }
        }
    }

    static class ClientFactory extends SpringTcpClientAdapterFactory {
        private final ApplicationContext context;
        private final ClientNegotiationConnectionInterceptorFactory negotiation;

        ClientFactory(ApplicationContext context, AccessKeyHolder accessKey) {
            super(5000, context, context, accessKey, context.getBean(ThreadPoolTaskScheduler.class));
            this.context = context;
            this.negotiation = new ClientNegotiationConnectionInterceptorFactory(context,
                    () -> new ClientProcessor(accessKey));
        }

        @Override
        protected void configureConnectionFactory(AbstractClientConnectionFactory factory) {
            TcpConnectionInterceptorFactoryChain chain = new TcpConnectionInterceptorFactoryChain();
            // The client side has no async interceptor.
            chain.setInterceptor(negotiation, new ClientHeartBeatInterceptorFactory(context),
                    new ErrorLoggingInterceptorFactory(context));
            factory.setInterceptorFactoryChain(chain);
        }

        @Override
        protected void configureTcpSendingMessageHandler(TcpSendingMessageHandler handler) {
            negotiation.setTcpSendingMessageHandler(handler);
        }
    }

    /**
     * Proves the access key by its validation string; the server's reply is handed to the client.
     */
    static class ClientProcessor implements ClientNegotiationProcessor {
        private final AccessKeyHolder accessKey;
        private volatile boolean negotiated;
        /**
         * Must be set through setTcpClient before the server's reply arrives, or handleNegotiation
         * fails on null.
         */
        private TcpClient tcpClient;

        ClientProcessor(AccessKeyHolder accessKey) {
            this.accessKey = accessKey;
        }

        @Override
        public boolean isNegotiationRequired() {
            return !negotiated;
        }

        @Override
        public void startNegotiation(ClientNegotiationConnectionInterceptor negotiationSender) {
            // The suffix is appended before encryption, and the server strips it after decrypting.
            String validation = cryptor(accessKey).encrypt(ValidationStringUtils.appendSuffix(accessKey.getValidationString()));
            negotiationSender.sendNegotiationData(new Hello(accessKey.getCoreId(), validation));
        }

        @Override
        public void handleNegotiation(NegotiationData data, ClientNegotiationConnectionInterceptor negotiationSender) {
            // Any negotiation data from the server ends negotiation and is passed on to the
            // client's receive.
            negotiated = true;
            tcpClient.receive(data);
        }

        @Override
        public void setTcpClient(TcpClient tcpClient) {
            this.tcpClient = tcpClient;
        }
    }

    /**
     * Derives the AES key anew on each call, running PBKDF2 every time; both sides get the same
     * key from the same communication key.
     */
    static StringCryptor cryptor(AccessKeyHolder key) {
        return DefaultStringCryptor.builder().encryptionPassword(key.getCommunicationEncryptionKey()).build();
    }

    public static class Text implements JsonObject {
        public String text;

        public Text() {
        }

        public Text(String text) {
            this.text = text;
        }
    }

    /**
     * The client's first negotiation data: its core id and its encrypted validation string.
     */
    public static class Hello implements NegotiationData {
        public String coreId;
        public String validation;

        public Hello() {
        }

        Hello(String coreId, String validation) {
            this.coreId = coreId;
            this.validation = validation;
        }
    }

    /**
     * Has no fields; its type alone signals acceptance.
     */
    public static class Welcome implements NegotiationData {
    }
}
