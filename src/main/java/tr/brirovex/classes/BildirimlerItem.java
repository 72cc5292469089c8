/*
 * Serializable holder of one record's id, title, text, date and type strings, all set once in the
 * constructor and read back through getters.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class BildirimlerItem implements Serializable {
    private String id, title, text, date, type;

    public BildirimlerItem(String id, String title, String text, String date, String type) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.date = date;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }
}
