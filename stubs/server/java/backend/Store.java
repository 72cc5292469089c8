// Backend stand-in: the in-memory state, tables of records (field -> value), seeded from seed.txt.
package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class Store {
    private final Map<String, List<Map<String, String>>> tables = new ConcurrentHashMap<>();
    private final Map<String, Integer> lastIds = new ConcurrentHashMap<>();

    /**
     * seed.txt: "[table]" starts a table, its next line names the columns (separated by |), and
     * each line after it is one record. Lines starting with # are comments. "{MM-dd}" stands for
     * the month and day of the start (a birthday that is always today).
     */
    public static Store seeded() throws IOException {
        Store s = new Store();
        Path file = Paths.get(System.getProperty("backend.seed", "stubs/server/seed.txt"));
        try (InputStream in = Files.exists(file) ? Files.newInputStream(file) : Store.class.getResourceAsStream("/seed.txt");
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String table = null;
            String[] columns = null;
            String today = LocalDate.now().toString().substring(5);
            for (String line; (line = r.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                line = line.replace("{MM-dd}", today);
                if (line.startsWith("[") && line.endsWith("]")) {
                    table = line.substring(1, line.length() - 1);
                    columns = null;
                    s.table(table);
                } else if (columns == null) {
                    columns = line.split("\\|", -1);
                } else {
                    String[] values = line.split("\\|", -1);
                    Map<String, String> rec = new LinkedHashMap<>();
                    for (int i = 0; i < columns.length; i++) rec.put(columns[i], i < values.length ? values[i] : "");
                    s.add(table, rec);
                }
            }
        }
        return s;
    }

    /** Server paths in the data ("/media/...", also inside lists) become links to the server at base. */
    public synchronized void link(String base) {
        for (List<Map<String, String>> t : tables.values())
            for (Map<String, String> m : t)
                m.replaceAll((k, v) -> v != null && v.startsWith("/media/") ? v.replace("/media/", base + "/media/") : v);
    }

    public synchronized List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Adds the record; one without an id gets the next free one. Returns it. */
    public synchronized Map<String, String> add(String table, Map<String, String> rec) {
        String id = rec.get("id");
        if (id == null || id.isEmpty()) {
            int next = lastIds.getOrDefault(table, 0) + 1;
            for (Map<String, String> m : table(table)) {
                try { next = Math.max(next, Integer.parseInt(m.get("id")) + 1); } catch (Exception ignored) { }
            }
            rec.put("id", String.valueOf(next));
        }
        try { lastIds.merge(table, Integer.parseInt(rec.get("id")), Math::max); } catch (NumberFormatException ignored) { }
        table(table).add(rec);
        return rec;
    }

    /** Builds a record from field, value pairs and adds it. */
    public Map<String, String> add(String table, String... fieldValues) {
        Map<String, String> rec = new LinkedHashMap<>();
        for (int i = 0; i + 1 < fieldValues.length; i += 2) rec.put(fieldValues[i], fieldValues[i + 1]);
        return add(table, rec);
    }

    public synchronized List<Map<String, String>> where(String table, Predicate<Map<String, String>> test) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : table(table)) if (test.test(m)) out.add(m);
        return out;
    }

    /** Records whose field equals value. */
    public List<Map<String, String>> where(String table, String field, String value) {
        return where(table, m -> value != null && value.equals(m.get(field)));
    }

    /** The first record whose field equals value, or null. */
    public Map<String, String> find(String table, String field, String value) {
        List<Map<String, String>> l = where(table, field, value);
        return l.isEmpty() ? null : l.get(0);
    }

    public synchronized boolean remove(String table, Predicate<Map<String, String>> test) {
        return table(table).removeIf(test);
    }
}
