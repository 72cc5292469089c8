// Backend stand-in: the profile area's paths (user guide, ...).
package backend;

import java.util.Map;

public class ProfilePaths {
    public static void register(Server s) {
        // param1 user id, param2 guide id, param3 language. part1 title, part2 "2" to open part4
        // (a link) outside the app, else part3 is the HTML shown.
        s.on("/get_user_guide_data_list.php", r -> {
            Map<String, String> g = r.store.find("user_guide", "id", r.p(2));
            if (g == null) return Reply.rows("", "1", "", "");
            StringBuilder html = new StringBuilder("<html><body>");
            for (Map<String, String> e : r.store.where("user_guide_entries", "guide", g.get("id")))
                html.append("<h3>").append(e.get("title")).append("</h3><p>").append(e.get("text")).append("</p>");
            return Reply.rows(g.get("title"), g.get("mode"), html.append("</body></html>").toString(), g.get("link"));
        });
    }
}
