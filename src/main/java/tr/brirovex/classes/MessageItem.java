package tr.brirovex.classes;

import java.io.Serializable;

/**
 * Type "1" is a received message, "2" a sent one and "0" a date separator.
 */
public class MessageItem implements Serializable {
    private String type, date, text, id;

    public MessageItem(String type, String date, String text, String id) {
        this.type = type;
        this.date = date;
        this.text = text;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public String getId() {
        return id;
    }
}
