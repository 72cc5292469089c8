// Backend stand-in: the main hub's paths (start screen, agreement request, QR code and sticker
// scan, stickers list, feedback note, special offer) and the media files they link to.
package backend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MainPaths {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void register(Server s) {
        // param1 user id ("0" for a guest), param9 language. part2 a gift message title[#]text[#]
        // button, part4 the feedback prompt (HTML), part5 the top categories, part6 the nine slide
        // menu items, part7 cities, part8 mail, part9 phone, part12 the prompt to open (special
        // offer or survey), part13 the total badge, part14 the video link, part15 "0" while the
        // user agreement is not confirmed (users.agreement "0"), part17 an order message
        // HTML[-]button[-]action, part18 stories small[#]large, part19 the cart lines, part20 a
        // birthday message.
        s.on("/init_scr.php", r -> {
            Store st = r.store;
            String uid = r.p(1);
            Map<String, String> u = st.find("users", "id", uid);
            Map<String, String> set = st.table("main_settings").get(0);
            List<String> categories = new ArrayList<>();
            for (Map<String, String> c : st.where("categories", "parent", "0"))
                categories.add(Reply.fields(c.get("id"), c.get("title"), c.get("image"), c.get("sub"), c.get("prom"), c.get("order")));
            List<String> menus = new ArrayList<>();
            int total = 0;
            for (Map<String, String> m : st.table("main_menus")) {
                int badge = u == null ? 0 : badge(st, m.get("prep"), uid);
                total += badge;
                menus.add(Reply.fields(m.get("id"), m.get("title"), m.get("image"), m.get("prep"), badge,
                        m.get("message"), m.get("accountable"), m.get("prom")));
            }
            List<String> stories = new ArrayList<>();
            for (Map<String, String> m : st.table("stories"))
                stories.add(Reply.fields(m.get("small"), m.get("large")));
            Map<String, String> ask = u == null ? null : st.find("feedback_requests", "user", uid);
            String prompt = u == null ? "" : openOffer(st, uid) != null ? "SEGUEFORSPECIALOFFERVIEW"
                    : SpecialPaths.hasOpenSurvey(st, uid) ? "SEGUEFORINTENDSURVEYVIEW" : "";
            String agreement = u != null && "0".equals(u.get("agreement")) ? "0" : "1";
            // The start screen skips the messages while a prompt or the agreement is open: they wait.
            boolean quiet = u == null || !prompt.isEmpty() || agreement.equals("0");
            String gift = quiet ? "" : takeMessage(st, uid, "gift");
            String order = quiet ? "" : takeMessage(st, uid, "order");
            String birth = u == null ? "" : String.valueOf(u.get("birth"));
            String birthday = birth.length() == 10 && birth.substring(5).equals(LocalDate.now().toString().substring(5))
                    ? "<h3>Happy birthday, " + u.get("name") + "!</h3><p>Your next coffee is on us.</p>[-]Thank you[-]CLS" : "";
            return Reply.rows("", gift, "", ask == null ? "" : ask.get("html"), Reply.records(categories),
                    Reply.records(menus), set.get("cities"), set.get("mail"), set.get("tel"), "", "", prompt,
                    String.valueOf(total), set.get("video"), agreement,
                    "", order, Reply.records(stories),
                    String.valueOf(u == null ? 0 : st.where(MenuPaths.CART, "user", uid).size()), birthday);
        });

        // param1 user id, param2 phone. Texts a code (console) that send_sms_verification_request.php
        // confirms. The reply is base64 of JSON {"part1":OK/FAIL,"part2":message,"part3":code}.
        s.on("/account_panel/send_user_agreement_request_v2.php", r -> {
            String tel = r.p(2).replaceAll("[^0-9+]", "");
            if (r.store.find("users", "id", r.p(1)) == null || tel.length() < 7)
                return Reply.b64("{\"part1\":\"FAIL\",\"part2\":\"Please enter a valid phone number.\",\"part3\":\"\"}");
            String code = AccountPaths.sendCode(r.store, r.p(1), tel);
            return Reply.b64("{\"part1\":\"OK\",\"part2\":\"We have sent a verification code to " + tel
                    + ".\",\"part3\":\"" + code + "\"}");
        });

        // param1 user id. part1 OK/FAIL, part2 message, part3 the code to show (plain text, not
        // base64), part4 a description, part5 how many seconds the code stays valid.
        s.on("/account_panel/set_user_qrcode.php", r -> {
            if (r.store.find("users", "id", r.p(1)) == null) return Reply.rows("FAIL", "Please sign in first.", "", "", "");
            String secs = r.store.table("main_settings").get(0).get("qr_seconds");
            StringBuilder code = new StringBuilder("GJ");
            for (int i = 0; i < 14; i++) code.append((char) ('A' + RANDOM.nextInt(26)));
            r.store.remove("user_qrcodes", m -> r.p(1).equals(m.get("user")));
            r.store.add("user_qrcodes", "user", r.p(1), "code", code.toString(),
                    "expires", String.valueOf(System.currentTimeMillis() + Long.parseLong(secs) * 1000));
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows><row><part1>" + Reply.b64("OK") + "</part1><part2>"
                    + Reply.b64("") + "</part2><part3>" + code + "</part3><part4>"
                    + Reply.b64("Show this code at the till to collect your stickers.") + "</part4><part5>"
                    + Reply.b64(secs) + "</part5></row></rows>";
        });

        // param1 user id, param2 the scanned code. A valid unused code adds its stickers; each full
        // card adds a free coffee to the user's promotions (as check_scanned_qrcode.php does). part1
        // OK/FAIL, part2 message, part3 YES when a reward was earned, part4 title[-]text[-]button.
        s.on("/promotions/check_scanned_qrcode_android.php", r -> {
            Store st = r.store;
            String uid = r.p(1);
            if (st.find("users", "id", uid) == null) return Reply.rows("FAIL", "Please sign in first.", "NO", "");
            Map<String, String> qr = st.find("qr_codes", "code", r.p(2).trim());
            if (qr == null) return Reply.rows("FAIL", "This QR code is not valid.", "NO", "");
            synchronized (st) {
                if (!qr.get("used_by").isEmpty()) return Reply.rows("FAIL", "This QR code has already been used.", "NO", "");
                qr.put("used_by", uid);
            }
            int per = PromotionPaths.perGift(st), before = st.where("stickers", "user", uid).size();
            int add = Integer.parseInt(qr.get("stickers")), after = before + add;
            for (int i = 0; i < add; i++)
                st.add("stickers", "user", uid, "code", qr.get("code"), "date", LocalDate.now().toString());
            Map<String, String> reward = null;
            for (int i = before / per; i < after / per; i++)
                reward = PromotionPaths.grant(st, uid, "Free coffee", "Any coffee of your choice, on us.", "1");
            String added = add + " sticker(s) added. You have " + after + " stickers.";
            return reward == null ? Reply.rows("OK", added, "NO", "")
                    : Reply.rows("OK", added, "YES", PromotionPaths.announcement(reward, after));
        });

        // param1 user id. part1 the list, [##] records number[#]name[#]city[#]image[#]title1[#]
        // count1[#]title2[#]count2[#]title3[#]count3[#]id[#]friend ("0": not a friend yet); part2
        // title[#]image[#]text for this week's leader; part3 the info HTML[-]button[-]CLS; part4
        // the user's own record; part5 the message above the list.
        s.on("/get_major_data_list.php", r -> {
            Store st = r.store;
            String uid = r.p(1);
            int per = PromotionPaths.perGift(st);
            String weekStart = LocalDate.now().minusDays(6).toString();
            List<Map<String, String>> users = new ArrayList<>(st.table("users"));
            users.sort(Comparator.comparingInt((Map<String, String> m) -> -st.where("stickers", "user", m.get("id")).size())
                    .thenComparing(m -> Integer.parseInt(m.get("id"))));
            List<String> list = new ArrayList<>();
            String own = "", leader = "";
            int best = 0;
            for (int i = 0; i < users.size(); i++) {
                Map<String, String> m = users.get(i);
                List<Map<String, String>> all = st.where("stickers", "user", m.get("id"));
                int week = (int) all.stream().filter(x -> x.get("date").compareTo(weekStart) >= 0).count();
                if (week > best) {
                    best = week;
                    leader = m.get("id");
                }
                String rec = Reply.fields(i + 1, m.get("name") + " " + m.get("surname"), m.get("city"), m.get("image"),
                        "Stickers", all.size(), "This week", week, "Rewards", all.size() / per, m.get("id"),
                        m.get("id").equals(uid) || isFriend(st, uid, m.get("id")) ? "1" : "0");
                list.add(rec);
                if (m.get("id").equals(uid)) own = rec;
            }
            Map<String, String> u = st.find("users", "id", uid);
            String weekly = u != null && uid.equals(leader) ? Reply.fields("This week's major", u.get("image"),
                    "You collected " + best + " stickers this week and lead the list.") : "";
            return Reply.rows(Reply.records(list), weekly,
                    "<h3>Major</h3><p>Every sticker counts. Whoever collects the most stickers in a week becomes that week's major.</p>[-]OK[-]CLS",
                    own, u == null ? "Sign in to collect stickers." : "You have " + st.where("stickers", "user", uid).size() + " stickers.");
        });

        // param1 user id, param2 the note. part1 OK/FAIL, part2 message.
        s.on("/send_note.php", r -> {
            if (r.store.find("users", "id", r.p(1)) == null) return Reply.rows("FAIL", "Please sign in first.");
            if (r.p(2).trim().isEmpty()) return Reply.rows("FAIL", "Please write your note.");
            r.store.add("notes", "user", r.p(1), "note", r.p(2), "date", LocalDate.now().toString());
            r.store.remove("feedback_requests", m -> r.p(1).equals(m.get("user")));
            return Reply.rows("OK", "Thank you, your note has been sent.");
        });

        // param1 user id. part7: the first offer the user has not answered,
        // id[##]title[##]HTML[##]page1[#]page2[#]page3[##]image0[#]..[#]image3 ("" when none).
        s.on("/survey/get_special_offer.php", r -> {
            Map<String, String> o = openOffer(r.store, r.p(1));
            String datas = "";
            if (o != null)
                datas = String.join("[##]", o.get("id"), o.get("title"), o.get("html"),
                        Reply.fields(o.get("page1"), o.get("page2"), o.get("page3")), o.get("images").replace(",", "[#]"));
            return Reply.rows("", "", "", "", "", "", datas);
        });

        // The media that the data names: plain placeholders (stubs/server/media), the app's logo and clip.
        s.on("/media/story.png", r -> file("src/main/res/drawable/logo.png"));
        s.on("/media/main_video.mp4", r -> file("src/main/res/raw/videowall.mp4"));
        for (String name : new String[]{"ceptenal.png", "product.png", "branch.png"})
            s.on("/media/" + name, r -> file("stubs/server/media/" + name));
    }

    static byte[] file(String path) throws Exception {
        Path p = Paths.get(path);
        return Files.exists(p) ? Files.readAllBytes(p) : new byte[0];
    }

    /** The user's oldest message of this kind; it is shown once. */
    static String takeMessage(Store st, String uid, String kind) {
        for (Map<String, String> m : st.where("main_messages", "user", uid))
            if (kind.equals(m.get("kind"))) {
                st.remove("main_messages", x -> x == m);
                return m.get("text");
            }
        return "";
    }

    static Map<String, String> openOffer(Store st, String uid) {
        for (Map<String, String> o : st.table("special_offers"))
            if (st.where("special_offer_answers", m -> o.get("id").equals(m.get("offer")) && uid.equals(m.get("user"))).isEmpty())
                return o;
        return null;
    }

    static boolean isFriend(Store st, String a, String b) {
        return !st.where("friends", m -> a.equals(m.get("user")) && b.equals(m.get("friend"))).isEmpty();
    }

    /** The badge of a slide menu item for the user: what waits for the user on that screen. */
    static int badge(Store st, String prep, String uid) {
        switch (prep) {
            case "SEGUEFORFRINENDSLISTVIEWFROMMAIN":
                return st.where("friend_requests", "receiver", uid).size();
            case "SEGUEFORCHATFRIENDLISTVIEWFROMMAIN":
                return st.where("messages", m -> uid.equals(m.get("receiver")) && !"1".equals(m.get("read"))).size();
            case "SEGUEFORGIFTSANDPROMOTIONS":
                return st.where("gifts", m -> uid.equals(m.get("receiver")) && "0".equals(m.get("status"))).size();
            default:
                return 0;
        }
    }
}
