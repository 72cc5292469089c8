// Backend stand-in: the profile area's paths (user guide, profile menu and update, profile photo
// upload, notification settings, help, invoices, order history, check-in history).
// State: profile_menu, notification_options and notification_settings (user|option|value, "1"
// when absent), help, and the shared users, friends, friend_requests, stickers, checkins and
// branches tables. Uploaded photos are kept in memory and served under /media/profile/.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

        // param1 user id. part1: the menu (FriendMenuItem: name, image, type 1 link / 2 switch, badge,
        // value, toggle, prep), part2 the stickers label, part3 the friends label.
        s.on("/account_panel/get_profile_settings_data_list.php", r -> {
            Map<String, String> u = r.store.find("users", "id", r.p(1));
            if (u == null) return "fail";
            List<String> recs = new ArrayList<>();
            for (Map<String, String> m : r.store.table("profile_menu")) {
                String toggle = m.get("toggle");
                int badge = m.get("prep").contains("FRIENDSETTINGS") ? r.store.where("friend_requests", "receiver", u.get("id")).size() : 0;
                recs.add(Reply.fields(m.get("name"), "", m.get("type"), badge,
                        toggle.isEmpty() ? "" : u.get(toggle.equals("1") ? "profile" : "chat"), toggle, m.get("prep")));
            }
            return Reply.rows(Reply.records(recs), "Stickers: " + r.store.where("stickers", "user", u.get("id")).size(),
                    "Friends: " + r.store.where("friends", "user", u.get("id")).size());
        });

        // param1 user id, param2 name, param3 surname, param4 e-mail, param6 city, param7 birth
        // (the form's label: dd-MM-yyyy when picked, else as stored), kept as yyyy-MM-dd like
        // every stored birth date. part1 OK/FAIL, part2 the message.
        s.on("/account_panel/send_change_account_setting_request.php", r -> {
            Map<String, String> u = r.store.find("users", "id", r.p(1));
            if (u == null) return Reply.rows("FAIL", "User not found.");
            Map<String, String> other = r.store.find("users", "email", r.p(4).trim());
            if (other != null && other != u) return Reply.rows("FAIL", "This e-mail address belongs to another account.");
            u.put("name", r.p(2).trim());
            u.put("surname", r.p(3).trim());
            u.put("email", r.p(4).trim());
            u.put("city", r.p(6));
            String birth = r.p(7).trim();
            u.put("birth", birth.matches("\\d{2}-\\d{2}-\\d{4}")
                    ? birth.substring(6) + "-" + birth.substring(3, 5) + "-" + birth.substring(0, 2) : birth);
            return Reply.rows("OK", "Your profile was saved.");
        });

        // Multipart form: param1 user id (base64) and the photo as "file". part1 OK/FAIL, part2 the
        // message, part3 the photo's new address.
        s.on("/account_panel/add_profile_image.php", r -> {
            Map<String, String> fields = new java.util.HashMap<>();
            byte[] photo = multipart(r, fields);
            Map<String, String> u = r.store.find("users", "id", Request.decode(fields.get("param1")));
            if (u == null || photo == null || photo.length == 0) return Reply.rows("FAIL", "The photo could not be saved.", "");
            String path = "/media/profile/" + u.get("id") + "-" + System.nanoTime() + ".jpg";
            r.server.on(path, q -> photo);
            u.put("image", r.server.url() + path);
            return Reply.rows("OK", "Your photo was saved.", u.get("image"));
        });

        // param1 user id. part1: records id[#]title[#]value ("1" on).
        s.on("/notifications/get_notification_setting_options.php", r -> {
            List<String> recs = new ArrayList<>();
            for (Map<String, String> o : r.store.table("notification_options"))
                recs.add(Reply.fields(o.get("id"), o.get("title"), notificationSetting(r.store, r.p(1), o.get("id"))));
            return Reply.rows(Reply.records(recs));
        });

        // param1 user id, param2 option id, param3 "1" on / "0" off. part1 OK/FAIL.
        s.on("/notifications/send_notification_setting_option_request.php", r -> {
            if (r.store.find("users", "id", r.p(1)) == null || r.store.find("notification_options", "id", r.p(2)) == null)
                return Reply.rows("FAIL");
            String value = r.p(3).equals("1") ? "1" : "0";
            r.store.remove("notification_settings", m -> r.p(1).equals(m.get("user")) && r.p(2).equals(m.get("option")));
            r.store.add("notification_settings", "user", r.p(1), "option", r.p(2), "value", value);
            return Reply.rows("OK");
        });

        // param1 user id. part1: one invoice per order (the order area's orders), newest first,
        // records id[#]products[#]date[#]total label[#]amount[#]button[#]the invoice's HTML.
        s.on("/cart_controls/get_invoices_data_list.php", r -> {
            List<String> recs = new ArrayList<>();
            for (Map<String, String> o : r.store.where("orders", "user", r.p(1))) {
                StringBuilder html = new StringBuilder("<html><body><h3>Invoice ").append(o.get("id")).append("</h3><p>")
                        .append(o.get("date")).append("</p><table>");
                for (String[] line : orderLines(r.store, o))
                    html.append("<tr><td>").append(line[0]).append(" x ").append(line[1]).append("</td><td>").append(line[2]).append("</td></tr>");
                html.append("</table><p><b>Total: ").append(money(r.store, o.get("amount"))).append("</b></p></body></html>");
                recs.add(0, Reply.fields(o.get("id"), products(r.store, o), o.get("date"), "Total", money(r.store, o.get("amount")),
                        "Details", html));
            }
            return Reply.rows(Reply.records(recs));
        });

        // param1 user id. part1: the user's orders and quick orders, newest first, records
        // id[#]products[#]item count[#]date[#]status[#]count label[#]date label[#]status label[#]branch[#]details.
        s.on("/cart_controls/get_order_history_data_list.php", r -> {
            List<String[]> rows = new ArrayList<>();
            for (Map<String, String> o : r.store.where("orders", "user", r.p(1))) {
                int count = 0;
                for (String[] line : orderLines(r.store, o)) count += Integer.parseInt(line[0]);
                rows.add(new String[]{o.get("date"), Reply.fields(o.get("id"), products(r.store, o), count, o.get("date"), o.get("status"),
                        "Items", "Date", "Status", "Mobile order", money(r.store, o.get("amount")))});
            }
            for (Map<String, String> q : r.store.where("quick_orders", "user", r.p(1))) {
                Map<String, String> b = r.store.find("branches", "id", q.get("branch"));
                rows.add(new String[]{q.get("date"), Reply.fields("Q" + q.get("id"), item(r.store, q.get("product"), q.get("price_id")), q.get("amount"),
                        q.get("date"), q.get("status"), "Items", "Date", "Status", b == null ? "" : b.get("name"), q.get("options"))});
            }
            rows.sort((a, b) -> b[0].compareTo(a[0]));
            List<String> recs = new ArrayList<>();
            for (String[] row : rows) recs.add(row[1]);
            return Reply.rows(Reply.records(recs));
        });

        // part1: records title[#]HTML.
        s.on("/get_help_list.php", r -> {
            List<String> recs = new ArrayList<>();
            for (Map<String, String> h : r.store.table("help"))
                recs.add(Reply.fields(h.get("title"), "<html><body><h3>" + h.get("title") + "</h3><p>" + h.get("text") + "</p></body></html>"));
            return Reply.rows(Reply.records(recs));
        });

        // param1 user id. part1: records id[#]branch[#]date[#]address of the user's check-ins
        // (made through send_checkin_request.php), newest first.
        s.on("/friendship_services/get_checkin_history_data_list.php", r -> {
            List<String> recs = new ArrayList<>();
            for (Map<String, String> c : r.store.where("checkins", "user", r.p(1))) {
                Map<String, String> b = r.store.find("branches", "id", c.get("branch"));
                recs.add(0, Reply.fields(c.get("id"), c.get("name"), c.get("date"), b == null ? "" : b.get("detail") + ", " + b.get("city")));
            }
            return Reply.rows(Reply.records(recs));
        });
    }

    /** The order's lines as {count, product name, price}; items are product,price id,count joined by ":". */
    static List<String[]> orderLines(Store st, Map<String, String> order) {
        List<String[]> out = new ArrayList<>();
        for (String it : order.get("items").split(":")) {
            String[] f = it.split(",");
            if (f.length < 3) continue;
            Map<String, String> price = st.find("product_prices", "id", f[1]);
            out.add(new String[]{f[2], item(st, f[0], f[1]), price == null ? "" : price.get("price")});
        }
        return out;
    }

    static String products(Store st, Map<String, String> order) {
        List<String> names = new ArrayList<>();
        for (String[] line : orderLines(st, order)) names.add(line[0] + " x " + line[1]);
        return String.join(", ", names);
    }

    /** "Title (unit)" of a product and its price option. */
    static String item(Store st, String product, String priceId) {
        Map<String, String> p = st.find("products", "id", product), o = st.find("product_prices", "id", priceId);
        return (p == null ? "?" : p.get("title")) + (o == null || o.get("unit").isEmpty() ? "" : " (" + o.get("unit") + ")");
    }

    static String money(Store st, String amount) {
        List<Map<String, String>> set = st.table("order_settings");
        return amount + (set.isEmpty() ? "" : " " + set.get(0).get("currency"));
    }

    static String notificationSetting(Store st, String user, String option) {
        for (Map<String, String> m : st.where("notification_settings", "user", user))
            if (option.equals(m.get("option"))) return m.get("value");
        return "1";
    }

    /** Reads a multipart/form-data body: text fields into fields, returns the first file's bytes (null if none). */
    static byte[] multipart(Request r, Map<String, String> fields) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.contentType);
        if (!bm.find()) return null;
        byte[] body = r.body, sep = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] file = null;
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2, next = indexOf(body, sep, start);
            if (next < 0) break;
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (head > 0 && head < next) {
                String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
                byte[] value = java.util.Arrays.copyOfRange(body, head + 4, next - 2);
                Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (headers.contains("filename=")) {
                    if (file == null) file = value;
                } else if (nm.find()) {
                    fields.put(nm.group(1), new String(value, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
        return file;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }
}
