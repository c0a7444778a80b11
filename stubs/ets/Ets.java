/*
 * Stand-in for the Turbo engine (ets.Ets), a native streaming proxy SDK that cannot be had here.
 * A small working replacement: a local HTTP proxy on 127.0.0.1 that relays the turbo streams
 * handed to it with sendPassword, fetching turbo://host/path as http://host/path.
 */
package ets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Ets {
    private static final String CHANNEL = "/live/me_channel";
    private static final String TURBO_SCHEME = "turbo://";
    private static final Set<String> streams = ConcurrentHashMap.newKeySet();
    private static HttpServer server;
    private static volatile String lastStream;

    /** Starts the proxy: 0 when started, 4 when already running, 1 when the port can't be bound. */
    public static synchronized long open(String env, String clientId, String port, String cacheDir) {
        if (server != null) return 4;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 0);
        } catch (IOException | RuntimeException e) {
            return 1;
        }
        server.createContext("/live/", Ets::relay);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "ets-proxy");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return 0;
    }

    /** Registers a stream; the proxy relays only registered ones. */
    public static void sendPassword(String url, String password) {
        streams.add(url);
    }

    private static void relay(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String stream;
            String target;
            if (CHANNEL.equals(path) && query != null && query.startsWith("me_url=")) {
                stream = query.substring("me_url=".length());
                target = stream;
                lastStream = stream;
            } else {
                // A segment named relatively by the manifest: beside the last stream.
                stream = lastStream;
                target = stream == null ? null : stream.substring(0, stream.lastIndexOf('/') + 1)
                        + path.substring("/live/".length()) + (query == null ? "" : "?" + query);
            }
            if (stream == null || !streams.contains(stream) || !stream.startsWith(TURBO_SCHEME)) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + target.substring(TURBO_SCHEME.length())).openConnection();
            int status = connection.getResponseCode();
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (connection.getContentType() != null) {
                exchange.getResponseHeaders().set("Content-Type", connection.getContentType());
            }
            exchange.sendResponseHeaders(status, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) body.transferTo(out);
            }
        }
    }
}
