/*
 * Serializable pair of a help entry's title and detail text, both fixed at construction.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class HelpItem implements Serializable {
    private String title, detail;

    public HelpItem(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }
}
