/*
 * Serializable holder of one gift history entry: seven strings fixed at construction, read through
 * getters for the name, detail, date, status, image and colour.
 */
package tr.brirovex.classes;

import java.io.Serializable;

/**
 * The colour is six hex digits without '#', as the status text and icon are tinted with it.
 */
public class FiringHistoryItem implements Serializable {
    /**
     * Nothing is checked here: a colour that is not six hex digits is stored unchanged, and there
     * are no setters.
     */
    private String id, name, detail, date, status, image, color;

    public FiringHistoryItem(String id, String name, String detail, String date, String status, String image, String color) {
        this.id = id;
        this.name = name;
        this.detail = detail;
        this.date = date;
        this.status = status;
        this.image = image;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public String getImage() {
        return image;
    }

    public String getColor() {
        return color;
    }
}
