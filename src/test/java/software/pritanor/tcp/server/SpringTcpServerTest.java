/*
 * Checks how SpringTcpServer starts and sends. Starting fails with TcpServerException when no
 * adapter factory is set or the port is taken. A second start stops the first server so its port
 * becomes free again. Sending to an unknown connection id returns false whether or not a server
 * runs.
 */
package software.pritanor.tcp.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.BindException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import software.pritanor.tcp.KeepAliveResponse;
import software.pritanor.tcp.Loopback;
import software.pritanor.tcp.example.EchoExample;

class SpringTcpServerTest {

    @Test
    void startingWithNoAdapterFactoryOrOnABoundPortThrowsAtOnce() throws Exception {
        // A bare instance with no adapter factory set.
        assertThrows(TcpServerException.class, () -> new SpringTcpServer().startTcpServer(Loopback.freePort()));
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SpringTcpServer.class);
             ServerSocket bound = new ServerSocket(0)) {
            SpringTcpServer server = context.getBean(SpringTcpServer.class);
            // Outside the example setup the adapter factory is set by hand from the same context.
            server.setSpringTcpServerAdapterFactory(new SpringTcpServerAdapterFactory(context));
            long start = System.currentTimeMillis();

            TcpServerException e = assertThrows(TcpServerException.class, () -> server.startTcpServer(bound.getLocalPort()));
            assertInstanceOf(BindException.class, e.getCause());
            // The bind failure must surface within five seconds of the call.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    @Test
    void startingAgainStopsTheServerOfTheEarlierStart() throws Exception {
        int first = Loopback.freePort();
        try (AnnotationConfigApplicationContext context = EchoExample.startServer(first)) {
            // The connection factory keeps its selector only after publishing the listening event; a
            // stop before that leaves the port bound.
            Thread.sleep(200);
            context.getBean(SpringTcpServer.class).startTcpServer(Loopback.freePort());

            // Binding a ServerSocket to the first port throws BindException if it is still bound,
            // so getting here proves the earlier server released it.
            new ServerSocket(first).close();
        }
    }

    @Test
    void sendToAnUnknownConnectionOrWithNoServerStartedReturnsFalse() throws Exception {
        // No server has been started on this instance.
        assertFalse(new SpringTcpServer().send(KeepAliveResponse.INSTANCE, "unknown"));
        try (AnnotationConfigApplicationContext context = EchoExample.startServer(Loopback.freePort())) {
            assertFalse(context.getBean(SpringTcpServer.class).send(KeepAliveResponse.INSTANCE, "unknown"));
        }
    }
}
