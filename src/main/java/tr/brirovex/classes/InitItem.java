/*
 * Serializable holder of a title, a description and a link string, all fixed at construction and
 * read through getters.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class InitItem implements Serializable {
    private String title, desc, link;

    public InitItem(String title, String desc, String link) {
        this.title = title;
        this.desc = desc;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getLink() {
        return link;
    }
}
