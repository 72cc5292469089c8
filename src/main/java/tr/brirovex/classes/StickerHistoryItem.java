/*
 * Holds four strings (id, date, desc and qr) that are set once in the constructor and returned
 * unchanged by getters; the class is Serializable.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class StickerHistoryItem implements Serializable {
    private String id, date, desc, qr;

    public StickerHistoryItem(String id, String date, String desc, String qr) {
        this.id = id;
        this.date = date;
        this.desc = desc;
        this.qr = qr;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getDesc() {
        return desc;
    }

    public String getQr() {
        return qr;
    }
}
