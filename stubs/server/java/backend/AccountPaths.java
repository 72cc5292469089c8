// Backend stand-in: the account area's paths (intro pages, sign-up with SMS code, sign-in, password
// recovery and change). Codes that the real backend would text or mail are printed on the console.
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountPaths {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void register(Server s) {
        // param1 user id or device, param4 language. part1: intro items title[#]text[#]image link,
        // joined by [##]; part2: nothing more (the screens read part1 only).
        s.on("/get_intro_screen_items.php", r -> {
            List<String> items = new ArrayList<>();
            for (Map<String, String> m : r.store.table("intro_items"))
                items.add(Reply.fields(m.get("title"), m.get("text"), m.get("link")));
            return Reply.rows(Reply.records(items), "");
        });

        // param1 user id, param2 language. part1: countries id[#]name[#]phone code[#]flag, by [##].
        s.on("/account_panel/get_country_data_list.php", r -> {
            List<String> items = new ArrayList<>();
            for (Map<String, String> m : r.store.table("countries"))
                items.add(Reply.fields(m.get("id"), m.get("name"), m.get("code"), m.get("flag")));
            return Reply.rows(Reply.records(items));
        });

        // part1: the user agreement as HTML.
        s.on("/account_panel/get_user_agreement_contract.php",
                r -> Reply.rows(r.store.table("contract").get(0).get("html")));

        // param1 phone number. FAIL with a message for an unknown or unverified number; OK with
        // part2 a prompt and part3 the SMS code when the account has no password yet, else part3 "".
        s.on("/account_panel/login_check.php", r -> {
            Map<String, String> u = r.store.find("users", "mobile", r.p(1));
            if (u == null) return Reply.rows("FAIL", "No account is registered with this phone number.", "");
            if ("0".equals(u.get("verified"))) return Reply.rows("FAIL", "This phone number has not been verified yet.", "");
            if (!u.get("pass").isEmpty()) return Reply.rows("OK", "Enter your password.", "");
            String code = sendCode(r.store, u.get("id"), u.get("mobile"));
            return Reply.rows("OK", "We have sent a verification code to " + u.get("mobile") + ".", code);
        });

        // param1 phone (or e-mail), param2 password, or the SMS code when param16 is "1" (the code
        // then becomes the password). part1 OK with part2 id[#]name[#]surname[#]email[#]image[#]
        // mobile[#]city[#]birth, or FAIL with part2 the reason.
        s.on("/account_panel/login_in.php", r -> {
            String login = r.p(1);
            List<Map<String, String>> found = r.store.where("users",
                    m -> !login.isEmpty() && (login.equals(m.get("mobile")) || login.equalsIgnoreCase(m.get("email"))));
            if (found.isEmpty()) return Reply.rows("FAIL", "The phone number or password is wrong.");
            Map<String, String> u = found.get(0);
            if ("0".equals(u.get("verified"))) return Reply.rows("FAIL", "This phone number has not been verified yet.");
            if ("1".equals(r.p(16))) {
                if (!takeCode(r.store, u.get("id"), r.p(2))) return Reply.rows("FAIL", "The verification code is wrong.");
                u.put("pass", r.p(2));
            } else if (u.get("pass").isEmpty() || !u.get("pass").equals(r.p(2))) {
                return Reply.rows("FAIL", "The phone number or password is wrong.");
            }
            return Reply.rows("OK", Reply.fields(u.get("id"), u.get("name"), u.get("surname"), u.get("email"),
                    u.get("image"), u.get("mobile"), u.get("city"), u.get("birth")));
        });

        // param1 name, param2 surname, param3 e-mail, param4 password, param5 phone, param6 city,
        // param7 gender, param20 country code. Creates the account unverified and texts a code;
        // an unverified account of an earlier attempt with this number is updated and gets a new
        // code. part1 OK/FAIL, part2 message, part3 the user id, part4 the code.
        s.on("/account_panel/send_new_account_request.php", r -> {
            String mobile = r.p(5).trim(), mail = r.p(3).trim();
            Map<String, String> old = r.store.find("users", "mobile", mobile);
            if (old != null && !"0".equals(old.get("verified")))
                return Reply.rows("FAIL", "This phone number is already registered.", "", "");
            if (!r.store.where("users", m -> m != old && mail.equalsIgnoreCase(m.get("email"))).isEmpty())
                return Reply.rows("FAIL", "This e-mail address is already registered.", "", "");
            Map<String, String> u = old != null ? old : r.store.add("users", "image", "", "mobile", mobile, "birth", "",
                    "profile", "0", "chat", "0", "verified", "0");
            u.putAll(Map.of("name", r.p(1), "surname", r.p(2), "email", mail, "city", r.p(6), "pass", r.p(4),
                    "gender", r.p(7), "country_code", r.p(20)));
            String code = sendCode(r.store, u.get("id"), r.p(20) + mobile);
            return Reply.rows("OK", "We have sent a verification code to your phone.", u.get("id"), code);
        });

        // param1 user id, param2 the code typed, param3 phone. Confirms the code sent to that user
        // (at sign-up or for the user agreement, both ticked before the code is sent) and marks
        // the phone verified and the agreement confirmed. The reply is base64 of JSON
        // {"part1":OK/FAIL,"part2":message}.
        s.on("/account_panel/send_sms_verification_request.php", r -> {
            Map<String, String> u = r.store.find("users", "id", r.p(1));
            boolean ok = u != null && takeCode(r.store, u.get("id"), r.p(2));
            if (ok) {
                u.put("verified", "1");
                u.put("agreement", "1");
                if (!r.p(3).isEmpty()) u.put("mobile", r.p(3).trim());
            }
            return Reply.b64(ok ? json("OK", "Your phone number has been verified.")
                    : json("FAIL", "The verification code is wrong or has expired."));
        });

        // param1 e-mail. A new password is made and mailed (printed on the console).
        s.on("/account_panel/password_recovery.php", r -> {
            String mail = r.p(1).trim();
            List<Map<String, String>> found = r.store.where("users", m -> !mail.isEmpty() && mail.equalsIgnoreCase(m.get("email")));
            if (found.isEmpty()) return Reply.rows("FAIL", "No account is registered with this e-mail address.");
            Map<String, String> u = found.get(0);
            String pass = String.valueOf(100000 + RANDOM.nextInt(900000));
            u.put("pass", pass);
            System.out.println("[mail to " + u.get("email") + "] your new password: " + pass);
            return Reply.rows("OK", "Your new password has been sent to " + u.get("email") + ".");
        });

        // param1 user id, param2 current password, param3 new password (6 to 20 characters).
        s.on("/account_panel/change_password.php", r -> {
            Map<String, String> u = r.store.find("users", "id", r.p(1));
            if (u == null || !u.get("pass").equals(r.p(2))) return Reply.rows("FAIL", "Your current password is wrong.");
            if (r.p(3).length() < 6 || r.p(3).length() > 20)
                return Reply.rows("FAIL", "The new password must have 6 to 20 characters.");
            u.put("pass", r.p(3));
            return Reply.rows("OK", "Your password has been changed.");
        });
    }

    /** Makes a 4-digit code for the user, keeps it in sms_codes and "texts" it (console). */
    public static String sendCode(Store store, String user, String mobile) {
        String code = String.valueOf(1000 + RANDOM.nextInt(9000));
        store.remove("sms_codes", m -> user.equals(m.get("user")));
        store.add("sms_codes", "user", user, "code", code);
        System.out.println("[SMS to " + mobile + "] verification code: " + code);
        return code;
    }

    /** True when code is the one sent to the user; it is then used up. */
    static boolean takeCode(Store store, String user, String code) {
        return !code.isEmpty() && store.remove("sms_codes", m -> user.equals(m.get("user")) && code.equals(m.get("code")));
    }

    private static String json(String part1, String part2) {
        return "{\"part1\":\"" + part1 + "\",\"part2\":\"" + part2 + "\"}";
    }
}
