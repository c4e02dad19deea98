/*
 * Stand-in for an evribex player on the LAN: a WebSocket server (Java-WebSocket) on one loopback
 * address, port 15881, serving /v2/feedbacks and keeping each message it receives.
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LanPlayer extends WebSocketServer {
    public static final int PORT = 15881;

    private final List<String> messages = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    /** Starts a player listening on host:15881. */
    public static LanPlayer start(String host) throws InterruptedException {
        LanPlayer player = new LanPlayer(host);
        player.setReuseAddr(true);
        player.start();
        player.started.await(5, TimeUnit.SECONDS);
        return player;
    }

    private LanPlayer(String host) {
        super(new InetSocketAddress(host, PORT));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/v2/feedbacks")) conn.close(1008, "unknown path");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        messages.add(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    public synchronized List<String> messages() {
        return new ArrayList<>(messages);
    }
}
