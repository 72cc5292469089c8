// Backend stand-in: the start check (maintenance message and current app version).
package backend;

import java.util.Map;

public class StartPaths {
    public static void register(Server s) {
        // part1: the maintenance message ("" when the service is up), part2: the current app version.
        s.on("/start.php", r -> {
            Map<String, String> st = r.store.table("start").get(0);
            return Reply.rows(st.get("maintenance_message"), st.get("version"));
        });
    }
}
