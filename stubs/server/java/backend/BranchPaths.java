// Backend stand-in: the branches' paths (list, details, head-office contact, check-in).
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BranchPaths {
    /** How near (km) a branch must be to check in there. */
    static final double CHECKIN_KM = 0.5;

    public static void register(Server s) {
        // param1 user id, param2/param3 the device's latitude/longitude ("0.0" when unknown).
        // part1: [##] records id[#]name[#]detail[#]city[#]lat[#]lng[#]phone[#]image[#]distance,
        // nearest first when a position is given.
        s.on("/get_branches_data_list.php", r -> {
            double lat = num(r.p(2)), lng = num(r.p(3));
            boolean located = lat != 0 || lng != 0;
            List<Map<String, String>> branches = new ArrayList<>(r.store.table("branches"));
            if (located) branches.sort(Comparator.comparingDouble(b -> km(b, lat, lng)));
            List<String> recs = new ArrayList<>();
            for (Map<String, String> b : branches)
                recs.add(Reply.fields(b.get("id"), b.get("name"), b.get("detail"), b.get("city"), b.get("lat"), b.get("lng"),
                        b.get("phone"), b.get("image"), located ? String.format(Locale.US, "%.1f km", km(b, lat, lng)) : ""));
            return Reply.rows(Reply.records(recs));
        });
        // param1 branch id. part1: the branch's details as HTML ("" for an unknown branch), part2:
        // its pictures joined by [#].
        s.on("/get_branches_selected_details.php", r -> {
            Map<String, String> b = r.store.find("branches", "id", r.p(1));
            if (b == null) return Reply.rows("", "");
            String html = "<html><body><h3>" + b.get("name") + "</h3><p>" + b.get("detail") + ", " + b.get("city")
                    + "</p><p>" + b.get("phone") + "</p><p>" + b.get("hours") + "</p></body></html>";
            return Reply.rows(html, b.get("images"));
        });
        // The head office. This caller reads the parts as plain text (no base64): part1
        // title[#]snippet[#]address[#]city[#]phone[#]fax[#]mail[#]lat[#]lng, part2 facebook[#]instagram.
        s.on("/get_contact_information.php", r -> {
            Map<String, String> c = r.store.table("contact").get(0);
            String p1 = Reply.fields(c.get("title"), c.get("snippet"), c.get("address"), c.get("city"), c.get("phone"),
                    c.get("fax"), c.get("mail"), c.get("lat"), c.get("lng"));
            String p2 = Reply.fields(c.get("facebook"), c.get("instagram"));
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows><row><part1>" + xml(p1) + "</part1><part2>" + xml(p2)
                    + "</part2></row></rows>";
        });
        // param1 user id, param2/param3 latitude/longitude. part1: the nearest branch within reach
        // as id[#]name[#]detail, or "" with the reason in part2.
        s.on("/friendship_services/get_checkin_branch_data_list.php", r -> {
            if (r.store.find("users", "id", r.p(1)) == null) return Reply.rows("", "Please sign in to check in.");
            Map<String, String> b = nearest(r.store, num(r.p(2)), num(r.p(3)));
            if (b == null) return Reply.rows("", "There is no branch near you to check in at.");
            return Reply.rows(Reply.fields(b.get("id"), b.get("name"), b.get("detail")), "");
        });
        // param1 user id, param2 branch id, param3 branch name, param4/param5 latitude/longitude.
        // Stores the check-in when the user is within reach of that branch. part1 OK or FAIL,
        // part2 the message.
        s.on("/friendship_services/send_checkin_request.php", r -> {
            Map<String, String> b = r.store.find("branches", "id", r.p(2));
            if (r.store.find("users", "id", r.p(1)) == null || b == null)
                return Reply.rows("FAIL", "The check-in could not be made.");
            if (km(b, num(r.p(4)), num(r.p(5))) > CHECKIN_KM)
                return Reply.rows("FAIL", "You are too far from " + b.get("name") + " to check in.");
            r.store.add("checkins", "user", r.p(1), "branch", b.get("id"), "name", b.get("name"),
                    "date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
            return Reply.rows("OK", "You checked in at " + b.get("name") + ".");
        });
    }

    static Map<String, String> nearest(Store store, double lat, double lng) {
        Map<String, String> best = null;
        for (Map<String, String> b : store.table("branches"))
            if (km(b, lat, lng) <= CHECKIN_KM && (best == null || km(b, lat, lng) < km(best, lat, lng))) best = b;
        return best;
    }

    /** Great-circle distance in km between the branch and the point. */
    static double km(Map<String, String> b, double lat, double lng) {
        double la1 = Math.toRadians(num(b.get("lat"))), la2 = Math.toRadians(lat);
        double dLa = la2 - la1, dLo = Math.toRadians(lng - num(b.get("lng")));
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
