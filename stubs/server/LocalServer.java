// Stand-in host for the servers this app talks to and that can't be had here (the app's own API
// server, the weather services, Google Directions): one plain com.sun.net.httpserver.HttpServer on
// 127.0.0.1:PORT that every replacement adds its handlers to, by path prefix.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The local server. Use:
 * <pre>
 *   int port = LocalServer.start();   // idempotent; starts the server and the app's API replacement
 *   LocalRouting.install();           // https/http URLs to the hosts the code names reach this server
 * </pre>
 * Paths served:
 * <ul>
 * <li>{@code /api/<command>} the app's own API ({@link ApiServer}; R.string.url_api is
 *     {@code http://127.0.0.1:18765/api/%s}), {@code /images/<placeId>/<code>} its pictures
 *     (R.string.url_images is {@code http://127.0.0.1:18765/images/%1$d/%2$s}); {@code /web/<page>} the
 *     pages of the other url_* strings.</li>
 * <li>{@code /<original host>/<original path and query>} every request {@link LocalRouting} reroutes
 *     (e.g. {@code https://api.openweathermap.org/data/2.5/forecast?...} arrives as
 *     {@code /api.openweathermap.org/data/2.5/forecast?...}).</li>
 * </ul>
 * Adding a replacement: write a class in this package with {@code static void register()} that calls
 * {@link #register(String, HttpHandler)} with its prefix(es) (e.g. {@code "/maps.googleapis.com/"}),
 * and add one line calling it in {@link #start()} (marked "replacements"). Handlers may use
 * {@link #query}, {@link #form}, {@link #body} and {@link #send}. The JDK picks the longest matching prefix.
 * <p>Alone, from the project directory (stop it with Ctrl-C):
 * {@code mvn -o -q compile exec:java -Dexec.mainClass=server.LocalServer -Dexec.classpathScope=test}.
 * <p>When another process holds PORT, the server listens on a free port instead and LocalRouting
 * sends {@code 127.0.0.1:PORT} there, so several JVMs (test runs) can work side by side.
 * <p>The HttpServer object is kept in the system properties, so a second class loader of the same JVM
 * (another Robolectric sandbox) reuses the bound port and re-points the prefixes at its own handlers.
 */
public final class LocalServer {
    public static final int PORT = 18765;
    private static final String KEY = "server.LocalServer.http";
    private static HttpServer http;
    private static boolean started;

    private LocalServer() {}

    /** Starts the server (once) with every replacement registered; returns the port it listens on. */
    public static synchronized int start() {
        if (started) return port();
        Object shared = System.getProperties().get(KEY);
        if (shared instanceof HttpServer) {
            http = (HttpServer) shared;
        } else {
            final IOException[] failure = new IOException[1];
            // created from a daemon thread, so the server's dispatcher thread does not keep the JVM alive
            Thread t = new Thread(() -> {
                try {
                    try {
                        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
                    } catch (BindException taken) {
                        // another JVM holds PORT (tests run side by side): LocalRouting sends PORT here
                        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
                    }
                    http.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread w = new Thread(r, "local-server");
                        w.setDaemon(true);
                        return w;
                    }));
                    http.start();
                } catch (IOException e) {
                    failure[0] = e;
                }
            }, "local-server-start");
            t.setDaemon(true);
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (failure[0] != null) throw new IllegalStateException("cannot listen on 127.0.0.1", failure[0]);
            System.getProperties().put(KEY, http);
        }
        started = true;
        // replacements: one line each
        ApiServer.register();
        DirectionsServer.register();
        WeatherServer.register();
        return port();
    }

    /** The port listened on: PORT, or another one when PORT was taken by another process. */
    public static synchronized int port() {
        return http != null ? http.getAddress().getPort() : PORT;
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("LocalServer listening on http://127.0.0.1:" + port());
        Thread.currentThread().join();
    }

    /** Serves every path starting with prefix by handler (replacing an earlier handler of that prefix). */
    public static synchronized void register(String prefix, HttpHandler handler) {
        if (!started) start();
        try {
            http.removeContext(prefix);
        } catch (IllegalArgumentException ignored) {
            // no handler yet
        }
        http.createContext(prefix, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
    }

    /** Stops serving prefix (e.g. a handler a test put in for a while). */
    public static synchronized void unregister(String prefix) {
        try {
            http.removeContext(prefix);
        } catch (IllegalArgumentException ignored) {
            // not served
        }
    }

    /** The request body, read whole. */
    public static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Decodes an application/x-www-form-urlencoded string (a query or a form body). */
    public static Map<String, String> decode(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The query parameters of the request URI. */
    public static Map<String, String> query(HttpExchange exchange) {
        return decode(exchange.getRequestURI().getRawQuery());
    }

    /** The form fields of a url-encoded POST body (read once), or of the query for other requests. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> map = new HashMap<>(query(exchange));
        map.putAll(decode(new String(body(exchange), StandardCharsets.UTF_8)));
        return map;
    }

    public static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        send(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
