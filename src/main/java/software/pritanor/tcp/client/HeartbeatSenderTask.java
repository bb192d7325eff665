package software.pritanor.tcp.client;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import software.pritanor.tcp.KeepAliveRequest;

/**
 * Heartbeat runnable that sends {@link KeepAliveRequest} through {@link SpringTcpClientAdapter}.
 */
@Slf4j
@RequiredArgsConstructor
final class HeartbeatSenderTask implements Runnable {

    @NonNull
    private final SpringTcpClientAdapter tcpClientAdapter;

    /**
     * Sends the keep-alive {@link KeepAliveRequest} to the app-server through the {@link SpringTcpClientAdapter}.
     */
    @Override
    public void run() {
        log.trace("Sending keep-alive");
        // This goes straight through the adapter and bypasses MessageSender's queue. The send
        // result is ignored.
        tcpClientAdapter.send(KeepAliveRequest.INSTANCE);
    }
}
