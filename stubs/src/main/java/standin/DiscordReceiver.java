// Stand-in for Discord: a loopback webhook receiver that records the JSON bodies posted to /api/webhooks/...
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** POST /api/webhooks/** → body kept and printed, 204 No Content; anything else → 404. */
public final class DiscordReceiver {
    private final HttpServer server;
    private final List<String> bodies = new ArrayList<>();
    private int handedOut; // bodies already returned by awaitMessage

    private DiscordReceiver(HttpServer server) { this.server = server; }

    public static DiscordReceiver start() {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            DiscordReceiver r = new DiscordReceiver(s);
            s.createContext("/", r::handle);
            s.start();
            return r;
        } catch (IOException e) {
            throw new IllegalStateException("Discord stand-in could not start", e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex; InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())
                    || !ex.getRequestURI().getPath().startsWith("/api/webhooks/")) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            System.out.println("[Discord stand-in] " + body);
            synchronized (this) {
                bodies.add(body);
                notifyAll();
            }
            ex.sendResponseHeaders(204, -1);
        }
    }

    /** http://127.0.0.1:PORT */
    public URI uri() {
        InetSocketAddress a = server.getAddress();
        return URI.create("http://" + a.getAddress().getHostAddress() + ":" + a.getPort());
    }

    /** Snapshot of every body received so far, oldest first. */
    public synchronized List<String> received() { return List.copyOf(bodies); }

    /**
     * Waits until a body arrives that no earlier awaitMessage call has returned (it may already have
     * arrived before this call); returns the newest body, or null after timeoutMs or on interrupt.
     */
    public synchronized String awaitMessage(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (bodies.size() <= handedOut) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        handedOut = bodies.size();
        return bodies.get(bodies.size() - 1);
    }

    public void stop() { server.stop(0); }
}
