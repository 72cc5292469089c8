// Backend stand-in: gifting ("firing" coffees to a friend). State: gift_products (the gifted
// products each user owns, with the amount left), gifts (one per send: sender, receiver, block
// code, status, deadline) and gift_items (what each gift holds). A sent gift takes its products
// off the sender and waits ("0") until the friend accepts ("1": the products move to the friend),
// rejects ("2"), the sender cancels ("3") or the time runs out ("4"); the last three give them back.
// Friends are the friend area's friends table. Every reply is base64 of a JSON object.
package backend;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GiftPaths {
    /** How long (s) a sent gift waits for the friend's answer. */
    static final long WAIT_SECONDS = 3600;
    private static final String C = "/cart_controls/";
    private static final String[] STATUS = {"Awaiting approval", "Accepted", "Rejected", "Cancelled", "Expired"};
    private static final String[] COLOUR = {"F57C00", "2E7D32", "C62828", "757575", "757575"};

    public static void register(Server s) {
        // param1 user. part1: [id, name, size, image, amount] of each gifted product the user has.
        s.on(C + "get_gifted_product_data_list.php", r -> {
            expire(r.store);
            List<Object> rows = new ArrayList<>();
            for (Map<String, String> p : r.store.where("gift_products", "user", r.p(1)))
                if (num(p.get("amount")) > 0)
                    rows.add(row(p.get("id"), p.get("name"), p.get("type"), p.get("image"), p.get("amount")));
            return json("part1", rows);
        });

        // param1 user. part1: [id, name, city, image] of each friend the user can send a gift to.
        s.on(C + "get_gift_to_friend_data_list.php", r -> {
            List<Object> rows = new ArrayList<>();
            for (Map<String, String> u : friendsOf(r.store, r.p(1)))
                rows.add(row(u.get("id"), name(u), u.get("city"), u.get("image")));
            return json("part1", rows);
        });

        // param1 user, param2 friend, param3 picks "id:count,id:count" (gift_products ids).
        // part1 OK/FAIL, part2 message, part3 the block code, part4 seconds left, part5 images.
        s.on(C + "send_gift_products_request.php", r -> {
            Store st = r.store;
            String me = r.p(1), to = r.p(2);
            Map<String, String> friend = null;
            for (Map<String, String> u : friendsOf(st, me)) if (u.get("id").equals(to)) friend = u;
            if (friend == null) return fail("You can only fire coffees to your friends.");
            Map<Map<String, String>, Integer> picks = new LinkedHashMap<>();
            for (String pick : r.p(3).split(",")) {
                String[] kv = pick.split(":");
                Map<String, String> p = kv.length == 2 ? st.find("gift_products", "id", kv[0]) : null;
                int n = kv.length == 2 ? num(kv[1]) : 0;
                if (p == null || !me.equals(p.get("user")) || n <= 0) return fail("Please pick the coffees to fire again.");
                picks.merge(p, n, Integer::sum);
            }
            if (picks.isEmpty()) return fail("Please pick the coffees to fire.");
            for (Map.Entry<Map<String, String>, Integer> e : picks.entrySet())
                if (num(e.getKey().get("amount")) < e.getValue())
                    return fail("You do not have that many " + e.getKey().get("name") + " left.");
            long deadline = now() + WAIT_SECONDS;
            Map<String, String> gift = st.add("gifts", "sender", me, "receiver", to, "status", "0",
                    "date", date(now()), "deadline", String.valueOf(deadline));
            gift.put("block", "G" + gift.get("id") + "-" + Long.toString(deadline, 36).toUpperCase(Locale.ROOT));
            List<String> images = new ArrayList<>();
            for (Map.Entry<Map<String, String>, Integer> e : picks.entrySet()) {
                Map<String, String> p = e.getKey();
                p.put("amount", String.valueOf(num(p.get("amount")) - e.getValue()));
                st.add("gift_items", "gift", gift.get("id"), "name", p.get("name"), "type", p.get("type"),
                        "image", p.get("image"), "count", String.valueOf(e.getValue()));
                images.add(p.get("image"));
            }
            // The friend opens the gift in AcceptFiring with its code, which no screen shows: it
            // is printed on the console, as SMS codes are.
            System.out.println("[gift for " + name(friend) + "] code to accept it: " + gift.get("block"));
            Map<String, String> sender = st.find("users", "id", me);
            st.add("main_messages", "user", to, "kind", "gift", "gift", gift.get("id"), "text", "A gift from " + name(sender) + "[#]"
                    + name(sender) + " fired you " + summary(st, gift) + ". Accept it before the time runs out.[#]OK");
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("part1", "OK");
            out.put("part2", "Your coffees were fired to " + name(friend) + ".");
            out.put("part3", gift.get("block"));
            out.put("part4", String.valueOf(WAIT_SECONDS));
            out.put("part5", images);
            return json(out);
        });

        // param1 user. part1: [friend id, friend, image, what, status, seconds left, images, block]
        // of the user's gifts still awaiting the friend's answer.
        s.on(C + "get_gift_approvals_data_list.php", r -> {
            expire(r.store);
            List<Object> rows = new ArrayList<>();
            for (Map<String, String> g : r.store.where("gifts", "sender", r.p(1))) {
                if (!"0".equals(g.get("status"))) continue;
                Map<String, String> u = r.store.find("users", "id", g.get("receiver"));
                rows.add(row(g.get("receiver"), name(u), img(u), summary(r.store, g), STATUS[0],
                        left(g), String.join(",", images(r.store, g)),
                        g.get("block")));
            }
            return json("part1", rows);
        });

        // param1 user, param2 friend, param3 block: the sender takes back a gift still awaiting.
        s.on(C + "send_gift_cancel_request.php", r -> {
            expire(r.store);
            Map<String, String> g = r.store.find("gifts", "block", r.p(3));
            if (g == null || !r.p(1).equals(g.get("sender")) || !r.p(2).equals(g.get("receiver")) || !"0".equals(g.get("status")))
                return fail("This gift is no longer awaiting approval.");
            close(r.store, g, "3");
            return ok("Your gift was cancelled and the coffees are back in your list.");
        });

        // param1 user, param2 block. part1: [id, name, size, image, count] of the gift's products,
        // part2 the description, part3 seconds left. Empty when no such gift awaits this user.
        s.on(C + "get_gift_for_acception_data_list.php", r -> {
            expire(r.store);
            Map<String, String> g = r.store.find("gifts", "block", r.p(2));
            if (g == null || !r.p(1).equals(g.get("receiver")) || !"0".equals(g.get("status"))) return "";
            List<Object> rows = new ArrayList<>();
            for (Map<String, String> i : r.store.where("gift_items", "gift", g.get("id")))
                rows.add(row(i.get("id"), i.get("name"), i.get("type"), i.get("image"), i.get("count")));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("part1", rows);
            out.put("part2", name(r.store.find("users", "id", g.get("sender"))) + " fired you " + summary(r.store, g)
                    + ". Do you accept?");
            out.put("part3", left(g));
            return json(out);
        });

        // param1 user, param2 "1" accept / "2" reject, param3 block.
        s.on(C + "send_gift_acception_request.php", r -> {
            expire(r.store);
            Map<String, String> g = r.store.find("gifts", "block", r.p(3));
            if (g == null || !r.p(1).equals(g.get("receiver")) || !"0".equals(g.get("status")))
                return fail("This gift is no longer awaiting your answer.");
            if (r.p(2).equals("1")) {
                close(r.store, g, "1");
                return ok("The coffees are yours now. Enjoy them!");
            }
            if (r.p(2).equals("2")) {
                close(r.store, g, "2");
                return ok("The gift was rejected.");
            }
            return fail("Unknown answer.");
        });

        // param1 user, param2 0 sent / 1 received. part1: [id, friend, what, date, status, image,
        // colour] of the gifts that are answered, cancelled or expired, newest first.
        s.on(C + "get_gift_history_data_list.php", r -> {
            expire(r.store);
            boolean sent = !r.p(2).equals("1");
            List<Object> rows = new ArrayList<>();
            for (Map<String, String> g : r.store.where("gifts", sent ? "sender" : "receiver", r.p(1))) {
                int st = num(g.get("status"));
                if (st == 0) continue;
                Map<String, String> u = r.store.find("users", "id", g.get(sent ? "receiver" : "sender"));
                rows.add(0, row(g.get("id"), name(u), summary(r.store, g), g.get("date"), STATUS[st], img(u), COLOUR[st]));
            }
            return json("part1", rows);
        });
    }

    /** The users who are friends of user on both sides and not blocked by either side. */
    static List<Map<String, String>> friendsOf(Store st, String user) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> f : st.where("friends", "user", user)) {
            if ("1".equals(f.get("blocked"))) continue;
            boolean back = false;
            for (Map<String, String> o : st.where("friends", "user", f.get("friend")))
                if (user.equals(o.get("friend")) && !"1".equals(o.get("blocked"))) back = true;
            Map<String, String> u = st.find("users", "id", f.get("friend"));
            if (back && u != null) out.add(u);
        }
        return out;
    }

    /**
     * Gives the gift the final status: accepted moves its products to the receiver, the others back
     * to the sender. The receiver's message about it no longer waits.
     */
    private static void close(Store st, Map<String, String> g, String status) {
        st.remove("main_messages", m -> g.get("id").equals(m.get("gift")));
        g.put("status", status);
        String owner = status.equals("1") ? g.get("receiver") : g.get("sender");
        for (Map<String, String> i : st.where("gift_items", "gift", g.get("id"))) {
            Map<String, String> own = null;
            for (Map<String, String> p : st.where("gift_products", "user", owner))
                if (p.get("name").equals(i.get("name")) && p.get("type").equals(i.get("type"))) own = p;
            if (own == null)
                st.add("gift_products", "user", owner, "name", i.get("name"), "type", i.get("type"), "image", i.get("image"), "amount", i.get("count"));
            else
                own.put("amount", String.valueOf(num(own.get("amount")) + num(i.get("count"))));
        }
    }

    /** Gifts whose time ran out go back to their senders. */
    private static void expire(Store st) {
        long now = now();
        for (Map<String, String> g : st.where("gifts", "status", "0"))
            if (Long.parseLong(g.get("deadline")) <= now) close(st, g, "4");
    }

    private static String summary(Store st, Map<String, String> g) {
        List<String> parts = new ArrayList<>();
        for (Map<String, String> i : st.where("gift_items", "gift", g.get("id")))
            parts.add(i.get("count") + " x " + i.get("name") + (i.get("type").isEmpty() ? "" : " (" + i.get("type") + ")"));
        return String.join(", ", parts);
    }

    private static List<String> images(Store st, Map<String, String> g) {
        List<String> out = new ArrayList<>();
        for (Map<String, String> i : st.where("gift_items", "gift", g.get("id"))) out.add(i.get("image"));
        return out;
    }

    /** A JSON array row; absent fields are sent as "". */
    private static List<String> row(String... fields) {
        List<String> out = new ArrayList<>();
        for (String f : fields) out.add(f == null ? "" : f);
        return out;
    }

    /** Seconds until the gift's deadline (0 when it has passed). */
    private static String left(Map<String, String> g) {
        return String.valueOf(Math.max(0, Long.parseLong(g.get("deadline")) - now()));
    }

    static String name(Map<String, String> u) {
        return u == null ? "" : u.get("name") + " " + u.get("surname");
    }

    private static String img(Map<String, String> u) {
        return u == null ? "" : u.get("image");
    }

    private static String ok(String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("part1", "OK");
        out.put("part2", message);
        return json(out);
    }

    private static String fail(String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("part1", "FAIL");
        out.put("part2", message);
        out.put("part3", "");
        out.put("part4", "0");
        out.put("part5", List.of());
        return json(out);
    }

    private static String json(String key, Object value) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put(key, value);
        return json(out);
    }

    private static String json(Map<String, Object> out) {
        return Reply.b64(new Gson().toJson(out));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(seconds * 1000));
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
