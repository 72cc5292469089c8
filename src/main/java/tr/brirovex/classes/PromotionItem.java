/*
 * Serializable holder of one promotion: eight strings set once in the constructor, each with a
 * getter named after its field.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class PromotionItem implements Serializable {
    /**
     * There are no setters, so a changed activation_status or code needs a new PromotionItem. date
     * and date_detail are separate strings, and neither is parsed here.
     */
    private String id, title, detail, code, code_title, date_detail, date, activation_status;

    public PromotionItem(String id, String title, String detail, String code, String code_title, String date_detail, String date, String activation_status) {
        this.id = id;
        this.title = title;
        this.detail = detail;
        this.code = code;
        this.code_title = code_title;
        this.date_detail = date_detail;
        this.date = date;
        this.activation_status = activation_status;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getCode() {
        return code;
    }

    public String getCode_title() {
        return code_title;
    }

    public String getDate_detail() {
        return date_detail;
    }

    public String getDate() {
        return date;
    }

    public String getActivation_status() {
        return activation_status;
    }
}
