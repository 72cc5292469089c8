// Backend stand-in: the specials area's paths (answers to a special offer, surveys and their
// answers). State: the main area's special_offers and special_offer_answers (offer|user|choice:
// 1 accepted, 2 or 4 declined), surveys (thanks: the message shown after it, "" for none),
// survey_questions, survey_options and survey_answers (survey|user|question|option).
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecialPaths {
    public static void register(Server s) {
        // param1 offer id, param2 user id, param3 the choice. part1 OK/FAIL, part2 message, part3
        // the message shown afterwards as HTML[-]button[-]CLS. Accepting adds the offer to the
        // user's promotions.
        s.on("/survey/send_special_offer_request.php", r -> {
            Store st = r.store;
            String uid = r.p(2), choice = r.p(3);
            Map<String, String> offer = st.find("special_offers", "id", r.p(1));
            if (st.find("users", "id", uid) == null || offer == null) return Reply.rows("FAIL", "This offer is not available.", "");
            if (!List.of("1", "2", "4").contains(choice)) return Reply.rows("FAIL", "Please choose an answer.", "");
            synchronized (st) {
                if (!st.where("special_offer_answers", m -> offer.get("id").equals(m.get("offer")) && uid.equals(m.get("user"))).isEmpty())
                    return Reply.rows("FAIL", "You have already answered this offer.", "");
                st.add("special_offer_answers", "offer", offer.get("id"), "user", uid, "choice", choice);
            }
            if (!choice.equals("1"))
                return Reply.rows("OK", "Your answer was saved.", "<p>Thank you for your answer. We will let you know about our next offers.</p>[-]OK[-]CLS");
            PromotionPaths.grant(st, uid, offer.get("title"), "Special offer", "1");
            return Reply.rows("OK", "Your answer was saved.", "<h3>" + offer.get("title")
                    + "</h3><p>The offer is now in your gifts and promotions.</p>[-]My gifts[-]SEGUEFORGIFTSANDPROMOTIONS");
        });

        // param1 user id. part1: the surveys, [##] records id[#]title[#]image[#]complete ("1" the
        // user has answered it, "0" not); "" for a guest.
        s.on("/survey/get_survey_questions.php", r -> {
            String uid = r.p(1);
            List<String> recs = new ArrayList<>();
            for (Map<String, String> sv : r.store.table("surveys"))
                recs.add(Reply.fields(sv.get("id"), sv.get("title"), sv.get("image"), answered(r.store, sv.get("id"), uid) ? "1" : "0"));
            return Reply.rows(r.store.find("users", "id", uid) == null ? "" : Reply.records(recs));
        });

        // param1 survey id. part1 the ids, part2 the titles, both [##] per question and [#] between
        // the question and its options: question[#]option[#]option...
        s.on("/survey/get_survey_question_options.php", r -> {
            List<String> ids = new ArrayList<>(), titles = new ArrayList<>();
            for (Map<String, String> q : r.store.where("survey_questions", "survey", r.p(1))) {
                StringBuilder id = new StringBuilder(q.get("id")), title = new StringBuilder(q.get("title"));
                for (Map<String, String> o : r.store.where("survey_options", "question", q.get("id"))) {
                    id.append("[#]").append(o.get("id"));
                    title.append("[#]").append(o.get("title"));
                }
                ids.add(id.toString());
                titles.add(title.toString());
            }
            return Reply.rows(Reply.records(ids), Reply.records(titles));
        });

        // param1 survey id, param2 user id, param3 the answers question:option,... (one per
        // question). part1 OK/FAIL, part2 message, part3 the survey's thanks as
        // HTML[-]button[-]CLS, "" when it has none.
        s.on("/survey/send_complete_survey_request.php", r -> {
            Store st = r.store;
            String sid = r.p(1), uid = r.p(2);
            Map<String, String> survey = st.find("surveys", "id", sid);
            if (survey == null || st.find("users", "id", uid) == null) return Reply.rows("FAIL", "This survey is not available.", "");
            Map<String, String> answers = new HashMap<>();
            for (String a : r.p(3).split(",")) {
                String[] qo = a.split(":");
                if (qo.length == 2) answers.put(qo[0], qo[1]);
            }
            List<Map<String, String>> questions = st.where("survey_questions", "survey", sid);
            for (Map<String, String> q : questions) {
                Map<String, String> o = st.find("survey_options", "id", answers.get(q.get("id")));
                if (o == null || !q.get("id").equals(o.get("question")))
                    return Reply.rows("FAIL", "Please answer every question of the survey.", "");
            }
            synchronized (st) {
                if (answered(st, sid, uid)) return Reply.rows("FAIL", "You have already answered this survey.", "");
                for (Map<String, String> q : questions)
                    st.add("survey_answers", "survey", sid, "user", uid, "question", q.get("id"), "option", answers.get(q.get("id")));
            }
            return Reply.rows("OK", "Thank you for your answers.", survey.get("thanks").isEmpty() ? "" : survey.get("thanks") + "[-]OK[-]CLS");
        });
    }

    static boolean answered(Store st, String survey, String uid) {
        return !st.where("survey_answers", m -> survey.equals(m.get("survey")) && uid.equals(m.get("user"))).isEmpty();
    }

    /** Whether a survey waits for the user's answers (the start screen then offers the surveys). */
    public static boolean hasOpenSurvey(Store st, String uid) {
        if (st.find("users", "id", uid) == null) return false;
        for (Map<String, String> sv : st.table("surveys"))
            if (!answered(st, sv.get("id"), uid)) return true;
        return false;
    }
}
