/*
 * Holds seven strings set once in the constructor, including toggle and prep, and returns them
 * unchanged through getters; it is Serializable.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class FriendMenuItem implements Serializable {
    private String name, image, badge, type, value, toggle, prep;

    /**
     * The parameter list puts type before badge, while the fields declare badge first, so the
     * third argument becomes type and the fourth becomes badge.
     */
    public FriendMenuItem(String name, String image, String type, String badge, String value, String toggle, String prep) {
        this.name = name;
        this.image = image;
        this.badge = badge;
        this.type = type;
        this.value = value;
        this.toggle = toggle;
        this.prep = prep;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getType() {
        return type;
    }

    public String getBadge() {
        return badge;
    }

    public String getValue() {
        return value;
    }

    public String getToggle() {
        return toggle;
    }

    public String getPrep() {
        return prep;
    }
}
