// Backend stand-in: reply formats the app reads (XML rows of base64 part fields; [#]/[##] joins).
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

public final class Reply {
    private Reply() {
    }

    public static String b64(String s) {
        return Base64.getEncoder().encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    /** One row: part1..partN, each base64. */
    public static String row(String... parts) {
        StringBuilder sb = new StringBuilder("<row>");
        for (int i = 0; i < parts.length; i++)
            sb.append("<part").append(i + 1).append('>').append(b64(parts[i])).append("</part").append(i + 1).append('>');
        return sb.append("</row>").toString();
    }

    /** A document with the given rows (each made by row(...)); it starts with the XML declaration the callers skip. */
    public static String rows(List<String> rows) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>" + String.join("", rows) + "</rows>";
    }

    /** A document of one row. */
    public static String rows(String... parts) {
        return rows(List.of(row(parts)));
    }

    /** Fields joined by [#]. */
    public static String fields(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append("[#]");
            sb.append(values[i] == null ? "" : values[i]);
        }
        return sb.toString();
    }

    /** Records joined by [##]. */
    public static String records(List<String> records) {
        return String.join("[##]", records);
    }
}
