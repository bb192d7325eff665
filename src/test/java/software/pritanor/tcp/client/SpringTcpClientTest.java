/*
 * Drives a SpringTcpClient, built in its own Spring context, against a ServerSocket from which the
 * test reads raw frames. Each test sets the adapter factory and connects, then checks the send
 * queue. Messages wait until sending is enabled and then leave in order, a message whose send
 * fails stays at the head, and closing the connection stops both the message sender and the
 * heartbeat sender while queued data stays put. Frames are read with the same block serializer
 * and, after the first, decrypted with the client's communication key.
 */
package software.pritanor.tcp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import software.pritanor.crypto.DefaultStringCryptor;
import software.pritanor.crypto.StringCryptor;
import software.pritanor.tcp.ByteArrayStxEtxBlockSerializer;
import software.pritanor.tcp.Loopback;
import software.pritanor.tcp.example.EchoExample.Text;
import software.pritanor.tcp.security.AccessKeyHolder;
import software.pritanor.tcp.security.DefaultAccessKeyFactory;

/**
 * A client with a keep-alive interval of 100 ms, without negotiation, against a plain socket.
 */
class SpringTcpClientTest {

    /**
     * A fresh access key for each test instance; the client factory gets this same key.
     */
    private final AccessKeyHolder key = new DefaultAccessKeyFactory().create();
    /**
     * Derived from the same communication key as the client's, so every frame after the first
     * decrypts here.
     */
    private final StringCryptor cryptor = DefaultStringCryptor.builder()
            .encryptionPassword(key.getCommunicationEncryptionKey()).build();
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final SpringTcpClient client;

    SpringTcpClientTest() {
        // Registered before refresh, because connect fetches the scheduler from the context.
        context.registerBean(ThreadPoolTaskScheduler.class);
        context.registerBean(SpringTcpClient.class, () -> new SpringTcpClient(100));
        context.refresh();
        client = context.getBean(SpringTcpClient.class);
    }

    @AfterEach
    void close() {
        // Closing the context stops the client and the scheduler between tests.
        context.close();
    }

    private void connect(int port) {
        client.setSpringTcpClientAdapterFactory(new SpringTcpClientAdapterFactory(1000, context, context, key,
                context.getBean(ThreadPoolTaskScheduler.class)) {
            @Override
            protected void configureTcpSendingMessageHandler(TcpSendingMessageHandler handler) {
                // A short retry interval, so failed sends retry within one of the test's sleeps.
                handler.setRetryInterval(100);
            }
        });
        client.connect("localhost", port);
    }

    /**
     * Connects first, because accept blocks until the client's connection arrives.
     */
    private Socket accept(ServerSocket server) throws IOException {
        connect(server.getLocalPort());
        return server.accept();
    }

    /**
     * Reads one message; the first on a connection is plain, the rest encrypted.
     */
    private String read(Socket socket, boolean first) throws IOException {
        String frame = new String(new ByteArrayStxEtxBlockSerializer().deserialize(socket.getInputStream()),
                StandardCharsets.UTF_8);
        return first ? frame : cryptor.decrypt(frame);
    }

    private List<String> queued() {
        // Casts each queued message to Text, so only Text may be queued in these tests.
        return client.getMessageQueue().stream().map(message -> ((Text) message).text).collect(Collectors.toList());
    }

    @Test
    void messagesWaitInTheQueueUntilSendingIsEnabledThenGoOutInOrder() throws Exception {
        try (ServerSocket server = new ServerSocket(0); Socket socket = accept(server)) {
            client.send(new Text("one"));
            client.send(new Text("two"));
            // Gives the client time to send if it were going to; nothing may leave before
            // enableSending.
            Thread.sleep(300);
            assertEquals(List.of("one", "two"), queued());

            client.enableSending();
            // The first frame is plain and the second encrypted, following read's rule.
            assertTrue(read(socket, true).contains("\"one\""));
            assertTrue(read(socket, false).contains("\"two\""));
        }
    }

    @Test
    void aMessageWhoseSendFailsGoesBackToTheHeadOfTheQueue() throws Exception {
        // Nothing listens on that port, so every send fails.
        connect(Loopback.freePort()); // nothing listens there, so every send fails
        for (String text : List.of("a", "b", "c")) {
            client.send(new Text(text));
        }
        client.enableSending();
        // Several 100 ms retries fit into 700 ms; each failed message returns to the head, which
        // keeps a, b, c in order.
        Thread.sleep(700);

        assertEquals(List.of("a", "b", "c"), queued());
    }

    @Test
    void heartbeatsGoOutEveryIntervalUntilTheConnectionClosesWhichStopsBothSenders() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Socket first = accept(server);
            long start = System.currentTimeMillis();
            client.enableHeartbeat();
            client.enableSending();
            assertTrue(read(first, true).contains("KeepAliveRequest"));
            assertTrue(read(first, false).contains("KeepAliveRequest"));
            assertTrue(read(first, false).contains("KeepAliveRequest"));
            // The three keep-alives together took at least 300 ms from the accept.
            assertTrue(System.currentTimeMillis() - start >= 300);

            // Closing the server side ends the connection.
            first.close();
            try (Socket second = server.accept()) { // the client connects again
                client.send(new Text("queued"));
                second.setSoTimeout(700);
                // No byte arrives within 700 ms, which shows that neither sender runs any more.
                assertThrows(SocketTimeoutException.class, () -> second.getInputStream().read());
                // The message sent after the closure stays queued.
                assertEquals(List.of("queued"), queued());
            }
        }
    }
}
