/*
 * Holds eight strings, including prep, badge, message, accountable and prom, set once and read
 * through getters. Only getBadge changes its value on the way out, replacing an empty badge with
 * "0". The class is Serializable.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class SlideMenuItem implements Serializable {
    private String id, title, image, prep, badge, message, accountable, prom;

    public SlideMenuItem(String id, String title, String image, String prep, String badge, String message, String accountable, String prom) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.prep = prep;
        this.badge = badge;
        this.message = message;
        this.accountable = accountable;
        this.prom = prom;
    }

    public String getPrep() {
        return prep;
    }

    public String getBadge() {
        // An empty badge is returned as "0" and any other text is returned unchanged, so "" gives
        // "0" and "3" gives "3". badge must not be null, because contentEquals is called on it.
        return badge.contentEquals("") ? "0" : badge;
    }

    public String getMessage() {
        return message;
    }

    public String getAccountable() {
        return accountable;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getProm() {
        return prom;
    }
}
