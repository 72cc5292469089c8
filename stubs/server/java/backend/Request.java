// Backend stand-in: one request, with the form fields decoded (the app sends param1..N in base64).
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class Request {
    public final Server server;
    public final Store store;
    public final String path;
    public final String contentType;
    public final byte[] body;
    /** The form fields as sent (still base64). */
    public final Map<String, String> raw = new HashMap<>();

    Request(HttpExchange ex, Server server) throws IOException {
        this.server = server;
        this.store = server.store;
        this.path = ex.getRequestURI().getPath();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        this.contentType = ct == null ? "" : ct;
        this.body = ex.getRequestBody().readAllBytes();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) parseForm(q);
        if (!contentType.startsWith("multipart/")) parseForm(new String(body, StandardCharsets.UTF_8));
    }

    private void parseForm(String form) {
        for (String kv : form.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            raw.put(k, v);
        }
    }

    /** paramN decoded from base64 ("" when absent). */
    public String p(int n) {
        return decode(raw.get("param" + n));
    }

    public static String decode(String b64) {
        if (b64 == null || b64.isEmpty()) return "";
        try {
            return new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return b64;
        }
    }
}
