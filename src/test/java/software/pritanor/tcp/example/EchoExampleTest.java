/*
 * Checks end to end on a loopback port that an EchoExample client holding the server's access key
 * gets one echo answer per Text it sends, and that the server closes a connection whose key it
 * does not know. Each test starts a server context and a client context on a free port and
 * collects the client's answers in a shared queue. Both contexts are closed by try-with-resources,
 * the client before the server.
 */
package software.pritanor.tcp.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.integration.ip.tcp.connection.TcpConnectionCloseEvent;

import software.pritanor.tcp.Loopback;
import software.pritanor.tcp.client.TcpClient;
import software.pritanor.tcp.example.EchoExample.Text;
import software.pritanor.tcp.security.AccessKeyHolder;
import software.pritanor.tcp.security.DefaultAccessKeyFactory;

class EchoExampleTest {

    /**
     * Created once per test instance, since JUnit makes a new instance for each test; the first
     * test gives this same key to both sides.
     */
    private final AccessKeyHolder knownKey = new DefaultAccessKeyFactory().create();
    /**
     * The client's answer callback adds each answer here; poll with a timeout returns null when
     * none arrives in time.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    @Test
    void clientNegotiatesThenSendsAndGetsEachAnswer() throws Exception {
        int port = Loopback.freePort();
        try (AnnotationConfigApplicationContext server = EchoExample.startServer(port, knownKey);
             AnnotationConfigApplicationContext client = EchoExample.startClient(port, knownKey, answers::add)) {
            client.getBean(TcpClient.class).send(new Text("one"));
            client.getBean(TcpClient.class).send(new Text("two"));
            // NIO may hand the two messages to the server on two threads, so the answers come in any order.
            assertEquals(Set.of("echo: one", "echo: two"),
                    Set.of(answers.poll(10, TimeUnit.SECONDS), answers.poll(10, TimeUnit.SECONDS)));
        }
    }

    @Test
    void serverClosesAClientWhoseAccessKeyItDoesNotKnow() throws Exception {
        int port = Loopback.freePort();
        CountDownLatch closed = new CountDownLatch(1);
        try (AnnotationConfigApplicationContext server = EchoExample.startServer(port, knownKey)) {
            // Counts down on any connection close event published in the server context, whichever
            // side closed.
            server.addApplicationListener((ApplicationListener<TcpConnectionCloseEvent>) event -> closed.countDown());
            // A second created key that the server was never given.
            AccessKeyHolder unknownKey = new DefaultAccessKeyFactory().create();
            try (AnnotationConfigApplicationContext client = EchoExample.startClient(port, unknownKey, answers::add)) {
                client.getBean(TcpClient.class).send(new Text("one"));
                assertTrue(closed.await(10, TimeUnit.SECONDS));
                // After the close, a one-second wait must bring no answer, so poll returns null.
                assertNull(answers.poll(1, TimeUnit.SECONDS));
            }
        }
    }
}
