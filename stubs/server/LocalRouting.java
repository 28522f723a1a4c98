// Stand-in for the network route to the outside services the app's code names by host (weather,
// Google Directions, weather icons): sends their http/https URLs to LocalServer on this machine.
package server;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link #install()} (once per JVM, idempotent) sets a URLStreamHandlerFactory for "http" and "https":
 * <ul>
 * <li>a URL whose host is in {@link #hosts()} goes, as plain http, to
 *     {@code http://127.0.0.1:18765/<host><path>?<query>} (or the port LocalServer took instead) (the original host becomes the first path
 *     segment, so handlers registered on {@code "/<host>/"} tell the services apart);</li>
 * <li>{@code http(s)://127.0.0.1:18765/...} (RequestBuilder turns url_api into https for some
 *     commands) goes to the same path over plain http, on the port LocalServer listens on;</li>
 * <li>any other URL goes out unchanged through the JDK's own handlers.</li>
 * </ul>
 * Hosts routed: the ones the code builds URLs for.
 * The host set is kept in the system properties, so every class loader of the JVM shares it.
 */
public final class LocalRouting {
    private static final String KEY = "server.LocalRouting.hosts";
    private static final String[] CODE_HOSTS = {
            "graphical.weather.gov", "forecast.weather.gov",
            "api.openweathermap.org", "openweathermap.org", "weatherkit.apple.com",
            "assets.example", "maps.googleapis.com"
    };

    private LocalRouting() {}

    @SuppressWarnings("unchecked")
    public static synchronized Set<String> hosts() {
        Object set = System.getProperties().get(KEY);
        if (!(set instanceof Set)) {
            set = ConcurrentHashMap.newKeySet();
            ((Set<String>) set).addAll(Arrays.asList(CODE_HOSTS));
            System.getProperties().put(KEY, set);
        }
        return (Set<String>) set;
    }

    /** Installs the routing for the whole JVM; later calls (from any class loader) do nothing. */
    public static synchronized void install() {
        if (System.getProperties().containsKey(KEY + ".installed")) return;
        try {
            // URLs made now keep the JDK's own handlers; new URL(context, spec) reuses them later
            final URL http = new URL("http://127.0.0.1/"), https = new URL("https://127.0.0.1/");
            final Set<String> hosts = hosts();
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new Handler(http, http, hosts, 80)
                    : "https".equals(protocol) ? new Handler(https, http, hosts, 443) : null);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        } catch (Error alreadySet) {
            // a factory is already in place (another class loader installed this one)
        }
        System.getProperties().put(KEY + ".installed", "true");
    }

    private static final class Handler extends URLStreamHandler {
        private final URL own, http;
        private final Set<String> hosts;
        private final int defaultPort;

        Handler(URL own, URL http, Set<String> hosts, int defaultPort) {
            this.own = own;
            this.http = http;
            this.hosts = hosts;
            this.defaultPort = defaultPort;
        }

        private URL target(URL u) throws MalformedURLException {
            String host = u.getHost().toLowerCase(Locale.ROOT);
            String local = "http://127.0.0.1:" + LocalServer.port();
            // For a routed host the connection comes from the plain http handler, so even an https
            // URL to one of these hosts gives an ordinary HttpURLConnection with no TLS, where the
            // JDK's own https handler gives an HttpsURLConnection; code that casts the result to
            // HttpsURLConnection or sets a socket factory on it does not get one here.
            if (hosts.contains(host)) return new URL(http, local + "/" + host + u.getFile());
            if (("127.0.0.1".equals(host) || "localhost".equals(host)) && u.getPort() == LocalServer.PORT) {
                return new URL(http, local + u.getFile());
            }
            return new URL(own, u.toExternalForm());
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return target(u).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return target(u).openConnection(p);
        }

        @Override
        protected int getDefaultPort() {
            return defaultPort;
        }
    }
}
