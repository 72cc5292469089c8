// Backend stand-in: a small working replacement of the app's HTTP API (the real one can't be had).
// Plain JDK HttpServer on 127.0.0.1, state in memory (Store), seeded from stubs/server/seed.txt.
// Each area of the API registers its paths in a class backend.<Area>Paths (see AREAS).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Server {
    /** A path's handler: computes the reply body from the request and the state. */
    public interface Route {
        Object handle(Request r) throws Exception;
    }

    static final String[] AREAS = {"StartPaths", "AccountPaths", "MainPaths", "MenuPaths", "BranchPaths",
            "OrderPaths", "GiftPaths", "FriendPaths", "ProfilePaths", "PromotionPaths", "SpecialPaths"};

    public final Store store;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final HttpServer http;

    private Server(int port, Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        store.link(url());
        http.createContext("/", this::serve);
        on("/online.php", r -> "ONLINE");
        for (String area : AREAS) {
            try {
                Class.forName("backend." + area).getMethod("register", Server.class).invoke(null, this);
            } catch (ClassNotFoundException notYet) {
                // that area's paths are not written yet
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(area, ex);
            }
        }
    }

    /** Starts on the given port (0: a free one) with the state seeded from seed.txt. */
    public static Server start(int port) throws IOException {
        Server s = new Server(port, Store.seeded());
        s.http.start();
        return s;
    }

    public void on(String path, Route route) {
        routes.put(path, route);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] body;
        int status = 200;
        String type = "text/html; charset=UTF-8";
        try {
            Route route = routes.get(ex.getRequestURI().getPath());
            if (route == null) {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            } else {
                Object out = route.handle(new Request(ex, this));
                if (out instanceof byte[]) {
                    body = (byte[]) out;
                    type = "image/png";
                } else {
                    body = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = "fail".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the stand-in alone: java backend.Server [port]. */
    public static void main(String[] args) throws Exception {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in at " + s.url());
    }
}
