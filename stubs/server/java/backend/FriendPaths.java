// Backend stand-in: the friendship services (friends, requests, blocking, settings and chat).
// State: the shared users table (profile/chat flags "1" close them), friends (one record per side,
// blocked = that side blocked the other), friend_requests (waiting until answered), messages and
// chat_status (who is in a chat now, when last seen). Check-in paths are the menu area's.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FriendPaths {
    private static final String F = "/friendship_services/";

    public static void register(Server s) {
        // param1 user, param2 1 all / 2 men / 3 women. part1 friends (FriendItem fields), part2 the
        // waiting requests, part3/part4 the user's profile and chat flags.
        s.on(F + "get_friends_data_list.php", r -> {
            String me = r.p(1), sel = r.p(2);
            List<String> recs = new ArrayList<>();
            for (Map<String, String> fr : r.store.where("friends", "user", me)) {
                Map<String, String> u = user(r, fr.get("friend"));
                if (u == null) continue;
                if (sel.equals("2") && !"M".equals(u.get("gender")) || sel.equals("3") && !"F".equals(u.get("gender")))
                    continue;
                recs.add(Reply.fields(u.get("id"), name(u), u.get("city"), u.get("image"), unread(r, u.get("id"), me),
                        flag(blocked(r, u.get("id"), me)), flag("1".equals(fr.get("blocked"))), u.get("profile"),
                        u.get("chat"), u.get("gender"), u.get("city"), "1"));
            }
            Map<String, String> mine = user(r, me);
            return Reply.rows(Reply.records(recs), String.valueOf(r.store.where("friend_requests", "receiver", me).size()),
                    mine == null ? "0" : mine.get("profile"), mine == null ? "0" : mine.get("chat"));
        });

        // param1 user, param2 friend, param3 "1" block / "0" unblock.
        s.on(F + "send_blocked_user_request.php", r -> {
            Map<String, String> fr = friendship(r, r.p(1), r.p(2));
            if (fr == null) return fail("This person is not your friend.");
            fr.put("blocked", r.p(3).equals("1") ? "1" : "0");
            return ok(r.p(3).equals("1") ? "Blocked." : "Unblocked.");
        });

        // param1 user, param2 friend: ends the friendship on both sides.
        s.on(F + "send_remove_friend.php", r -> {
            String me = r.p(1), other = r.p(2);
            boolean removed = r.store.remove("friends", m -> me.equals(m.get("user")) && other.equals(m.get("friend"))
                    || other.equals(m.get("user")) && me.equals(m.get("friend")));
            return removed ? ok(name(user(r, other)) + " was removed from your friends.") : fail("This person is not your friend.");
        });

        // param1 user, param2 text, param3 0 all / 1 men / 2 women / 3 city, param4 city.
        s.on(F + "get_searching_result.php", r -> {
            List<String> recs = new ArrayList<>();
            String text = r.p(2).trim().toLowerCase(Locale.ROOT);
            for (Map<String, String> u : strangers(r, r.p(1), r.p(3), r.p(4)))
                if (name(u).toLowerCase(Locale.ROOT).contains(text))
                    recs.add(Reply.fields(u.get("id"), name(u), u.get("city"), u.get("image")));
            return Reply.rows(Reply.records(recs));
        });

        // FriendsFindList: param2 filter, param3 city, param7 "A". FriendsFindList2: param2 filter
        // (3: near, here the user's own city), param3/4 location. People in random order.
        s.on(F + "get_random_people_list.php", r -> {
            String me = r.p(1), city = r.raw.containsKey("param7") ? r.p(3) : cityOf(r, me);
            List<Map<String, String>> people = strangers(r, me, r.p(2), city);
            Collections.shuffle(people);
            List<String> recs = new ArrayList<>();
            for (Map<String, String> u : people)
                recs.add(Reply.fields(u.get("id"), name(u), u.get("city"), u.get("image")));
            return Reply.rows(Reply.records(recs));
        });

        // param1 user, param2 the person asked.
        s.on(F + "send_friend_request.php", r -> {
            String me = r.p(1), other = r.p(2);
            Map<String, String> u = user(r, other);
            if (u == null || user(r, me) == null || me.equals(other)) return fail("This person cannot be found.");
            if (friendship(r, me, other) != null) return fail("You are already friends.");
            if (request(r, me, other) != null || request(r, other, me) != null)
                return fail("A friend request is already waiting.");
            r.store.add("friend_requests", "sender", me, "receiver", other, "date", now());
            return ok("Your friend request was sent to " + name(u) + ".");
        });

        // param1 user, param2 1 received / 2 sent. Records: request id, the other person, name, image, message.
        s.on(F + "get_friend_request.php", r -> {
            String me = r.p(1);
            boolean received = !r.p(2).equals("2");
            List<String> recs = new ArrayList<>();
            for (Map<String, String> q : r.store.where("friend_requests", received ? "receiver" : "sender", me)) {
                Map<String, String> u = user(r, q.get(received ? "sender" : "receiver"));
                if (u == null) continue;
                recs.add(Reply.fields(q.get("id"), u.get("id"), name(u), u.get("image"),
                        (received ? "Wants to be your friend (" : "Waiting for an answer (") + q.get("date") + ")"));
            }
            return Reply.rows(Reply.records(recs));
        });

        // param1 request id, param2 1 accept / 2 reject, param3 the user asked, param4 the sender.
        s.on(F + "send_accept_reject_friend_request.php", r -> {
            String id = r.p(1), answer = r.p(2), me = r.p(3), other = r.p(4);
            Map<String, String> q = request(r, other, me);
            if (q == null || !q.get("id").equals(id)) return fail("This request is no longer waiting.");
            if (!answer.equals("1") && !answer.equals("2")) return fail("Unknown answer.");
            r.store.remove("friend_requests", m -> m == q);
            if (answer.equals("2")) return ok("The request was declined.");
            r.store.add("friends", "user", me, "friend", other, "blocked", "0");
            r.store.add("friends", "user", other, "friend", me, "blocked", "0");
            return ok("You are now friends with " + name(user(r, other)) + ".");
        });

        // param1 the person asked, param2 the sender: withdraws a waiting request.
        s.on(F + "remove_friend_request.php", r -> {
            String other = r.p(1), me = r.p(2);
            boolean removed = r.store.remove("friend_requests", m -> me.equals(m.get("sender")) && other.equals(m.get("receiver")));
            return removed ? ok("Your request was withdrawn.") : fail("This request is no longer waiting.");
        });

        // param1 user. Records: id, name, image, city, gender of the friends the user blocked.
        s.on(F + "get_blocked_friends_list.php", r -> {
            List<String> recs = new ArrayList<>();
            for (Map<String, String> fr : r.store.where("friends", "user", r.p(1))) {
                Map<String, String> u = user(r, fr.get("friend"));
                if (u != null && "1".equals(fr.get("blocked")))
                    recs.add(Reply.fields(u.get("id"), name(u), u.get("image"), u.get("city"), u.get("gender")));
            }
            return Reply.rows(Reply.records(recs));
        });

        // param1 user. Records (FriendMenuItem): name, image, type (1 link, 2 switch), badge, value, toggle, prep.
        s.on(F + "get_friendship_settings_data_list.php", r -> {
            Map<String, String> u = user(r, r.p(1));
            if (u == null) return "fail";
            int waiting = r.store.where("friend_requests", "receiver", u.get("id")).size();
            return Reply.rows(Reply.records(List.of(
                    Reply.fields("Friend requests", "", "1", waiting, "", "", "SEGUEFORMYREQUESTSVIEW2"),
                    Reply.fields("Blocked people", "", "1", "0", "", "", "SEGUEFORMYBLOCKLISTVIEW2"),
                    Reply.fields("Close my profile", "", "2", "0", u.get("profile"), "1", ""),
                    Reply.fields("Close chat", "", "2", "0", u.get("chat"), "2", ""))));
        });

        // param1 user, param2 toggle (1 profile, 2 chat), param3 "1" closed / "0" open.
        s.on(F + "send_close_setting_request.php", r -> {
            Map<String, String> u = user(r, r.p(1));
            if (u == null) return fail("User not found.");
            u.put(r.p(2).equals("1") ? "profile" : "chat", r.p(3).equals("1") ? "1" : "0");
            return ok("Saved.");
        });

        // param1 user. The friends the user has a conversation with, newest first. Records: id,
        // name, last message (base64 twice, as messages travel), image, unread count.
        s.on(F + "get_friends_list_for_chat.php", r -> {
            String me = r.p(1);
            List<Map<String, String>> last = new ArrayList<>();
            for (Map<String, String> fr : r.store.where("friends", "user", me)) {
                String other = fr.get("friend");
                if (!chatAllowed(r, me, other)) continue;
                List<Map<String, String>> conv = conversation(r, me, other);
                if (!conv.isEmpty()) last.add(conv.get(conv.size() - 1));
            }
            last.sort(Comparator.comparing((Map<String, String> m) -> Integer.parseInt(m.get("id"))).reversed());
            List<String> recs = new ArrayList<>();
            for (Map<String, String> m : last) {
                Map<String, String> u = user(r, me.equals(m.get("sender")) ? m.get("receiver") : m.get("sender"));
                recs.add(Reply.fields(u.get("id"), name(u), Reply.b64(Reply.b64(m.get("text"))), u.get("image"), unread(r, u.get("id"), me)));
            }
            return Reply.rows(Reply.records(recs));
        });

        // param1 user. Friends one can write to. Records (ChatNewItem): id, name, detail, image, gender, city.
        s.on(F + "get_friends_list_for_new_chat.php", r -> {
            String me = r.p(1);
            List<String> recs = new ArrayList<>();
            for (Map<String, String> fr : r.store.where("friends", "user", me)) {
                Map<String, String> u = user(r, fr.get("friend"));
                if (u != null && chatAllowed(r, me, u.get("id")) && !"1".equals(u.get("chat")))
                    recs.add(Reply.fields(u.get("id"), name(u), u.get("city"), u.get("image"), u.get("gender"), u.get("city")));
            }
            return Reply.rows(Reply.records(recs));
        });

        // param1 user, param2 the other. Records: type (1 received, 2 sent), date, text (base64
        // twice), id; part2 the other's status. The user's received messages become read.
        s.on(F + "get_chat_messages.php", r -> {
            String me = r.p(1), other = r.p(2);
            touch(r, me);
            List<String> recs = new ArrayList<>();
            for (Map<String, String> m : conversation(r, me, other)) {
                boolean sent = me.equals(m.get("sender"));
                if (!sent) m.put("read", "1");
                recs.add(Reply.fields(sent ? "2" : "1", m.get("date"), Reply.b64(Reply.b64(m.get("text"))), m.get("id")));
            }
            return Reply.rows(Reply.records(recs), status(r, other));
        });

        // param1 user, param2 the other, param3 the text (base64 once more inside the field).
        s.on(F + "send_chat_message.php", r -> {
            String me = r.p(1), other = r.p(2), text = Request.decode(r.p(3)).trim();
            Map<String, String> u = user(r, other);
            if (u == null || friendship(r, me, other) == null) return fail("You can only write to your friends.");
            if (!chatAllowed(r, me, other)) return fail("You cannot write to this person.");
            if ("1".equals(u.get("chat"))) return fail(name(u) + " has closed chat.");
            if (text.isEmpty()) return fail("The message is empty.");
            r.store.add("messages", "sender", me, "receiver", other, "text", text, "date", now(), "read", "0");
            touch(r, me);
            return ok("Sent.");
        });

        // param1 user, param2 the other, param3 "ALL" (the whole conversation) or a message id.
        s.on(F + "remove_chat_messages.php", r -> {
            String me = r.p(1), other = r.p(2), which = r.p(3);
            boolean removed = r.store.remove("messages", m -> (me.equals(m.get("sender")) && other.equals(m.get("receiver"))
                    || other.equals(m.get("sender")) && me.equals(m.get("receiver")))
                    && (which.equals("ALL") || which.equals(m.get("id"))));
            return removed ? ok("Deleted.") : fail("Nothing to delete.");
        });

        // param1 user, who leaves the chat screen. part1 the user's status now.
        s.on(F + "set_chat_status.php", r -> {
            Map<String, String> st = statusRecord(r, r.p(1));
            st.put("online", "0");
            st.put("active", String.valueOf(System.currentTimeMillis()));
            return Reply.rows(status(r, r.p(1)));
        });

        // param1 the other, param2 the user (who is in the chat now). part1 the other's status.
        s.on(F + "get_chat_status.php", r -> {
            touch(r, r.p(2));
            return Reply.rows(status(r, r.p(1)));
        });
    }

    private static String ok(String message) {
        return Reply.rows("OK", message);
    }

    private static String fail(String message) {
        return Reply.rows("FAIL", message);
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static Map<String, String> user(Request r, String id) {
        return r.store.find("users", "id", id);
    }

    static String name(Map<String, String> u) {
        return u == null ? "" : (u.get("name") + " " + u.get("surname")).trim();
    }

    private static String cityOf(Request r, String id) {
        Map<String, String> u = user(r, id);
        return u == null ? "" : u.get("city");
    }

    /** The record of a's side of a friendship with b, or null. */
    static Map<String, String> friendship(Request r, String a, String b) {
        List<Map<String, String>> l = r.store.where("friends", m -> a.equals(m.get("user")) && b.equals(m.get("friend")));
        return l.isEmpty() ? null : l.get(0);
    }

    /** Whether a has blocked b. */
    static boolean blocked(Request r, String a, String b) {
        Map<String, String> fr = friendship(r, a, b);
        return fr != null && "1".equals(fr.get("blocked"));
    }

    private static boolean chatAllowed(Request r, String a, String b) {
        return !blocked(r, a, b) && !blocked(r, b, a);
    }

    private static Map<String, String> request(Request r, String sender, String receiver) {
        List<Map<String, String>> l = r.store.where("friend_requests",
                m -> sender.equals(m.get("sender")) && receiver.equals(m.get("receiver")));
        return l.isEmpty() ? null : l.get(0);
    }

    /** People who may be found: not the user, not friends, profile open, by filter (0 all, 1 men, 2 women, 3 city). */
    private static List<Map<String, String>> strangers(Request r, String me, String filter, String city) {
        return r.store.where("users", u -> !me.equals(u.get("id")) && friendship(r, me, u.get("id")) == null
                && !"1".equals(u.get("profile"))
                && (!filter.equals("1") || "M".equals(u.get("gender")))
                && (!filter.equals("2") || "F".equals(u.get("gender")))
                && (!filter.equals("3") || city != null && city.equalsIgnoreCase(u.get("city"))));
    }

    private static List<Map<String, String>> conversation(Request r, String a, String b) {
        return r.store.where("messages", m -> a.equals(m.get("sender")) && b.equals(m.get("receiver"))
                || b.equals(m.get("sender")) && a.equals(m.get("receiver")));
    }

    private static String unread(Request r, String from, String to) {
        return String.valueOf(r.store.where("messages", m -> from.equals(m.get("sender")) && to.equals(m.get("receiver"))
                && !"1".equals(m.get("read"))).size());
    }

    private static synchronized Map<String, String> statusRecord(Request r, String user) {
        Map<String, String> st = r.store.find("chat_status", "user", user);
        return st != null ? st : r.store.add("chat_status", "user", user, "online", "0", "active", "0");
    }

    /** The user is in a chat screen now. */
    private static void touch(Request r, String user) {
        Map<String, String> st = statusRecord(r, user);
        st.put("online", "1");
        st.put("active", String.valueOf(System.currentTimeMillis()));
    }

    /** "Online" while the user was in a chat within the last 30 s, else when last seen ("" if never). */
    private static String status(Request r, String user) {
        Map<String, String> st = r.store.find("chat_status", "user", user);
        if (st == null || "0".equals(st.get("active"))) return "";
        long active = Long.parseLong(st.get("active"));
        if ("1".equals(st.get("online")) && System.currentTimeMillis() - active < 30000) return "Online";
        return "Last seen " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(active));
    }
}
