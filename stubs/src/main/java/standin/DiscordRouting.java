// Stand-in for Discord: routes the plugin's https webhook URLs for Discord hosts to a DiscordReceiver.
package standin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Set;

/**
 * Installs (once per JVM) a URLStreamHandlerFactory whose https handler sends Discord hosts to the
 * current receiver over plain http and hands every other host to the JDK's own https handler.
 */
public final class DiscordRouting {
    private static final Set<String> HOSTS = Set.of("discord.com", "discordapp.com", "canary.discord.com", "ptb.discord.com");
    private static volatile URI target;
    private static boolean installed;

    private DiscordRouting() {}

    public static synchronized void install(URI receiver) {
        target = receiver;
        if (installed) return;
        final URL jdkHttps; // created before the factory, so it keeps the JDK's https handler
        try {
            jdkHttps = new URL("https://localhost/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler(jdkHttps) : null);
        installed = true;
    }

    private static final class Handler extends URLStreamHandler {
        private final URL jdkHttps;
        Handler(URL jdkHttps) { this.jdkHttps = jdkHttps; }

        private URL route(URL u) throws MalformedURLException {
            URI t = target;
            if (t != null && u.getHost() != null && HOSTS.contains(u.getHost().toLowerCase()))
                return new URL("http", t.getHost(), t.getPort(), u.getFile());
            return new URL(jdkHttps, u.toExternalForm()); // same protocol: reuses the JDK handler
        }

        @Override protected URLConnection openConnection(URL u) throws IOException { return route(u).openConnection(); }
        @Override protected URLConnection openConnection(URL u, Proxy p) throws IOException { return route(u).openConnection(p); }
        @Override protected int getDefaultPort() { return 443; }
    }
}
