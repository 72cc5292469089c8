/*
 * Serializable holder of one chat contact: id, name, city, image and badge, set in the constructor
 * and read through getters.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class ChatFriendItem implements Serializable {
    /**
     * badge is kept as the string passed in; callers decide how to show it.
     */
    private String id, name, city, image, badge;

    public ChatFriendItem(String id, String name, String city, String image, String badge) {
        this.id = id;
        this.name = name;
        this.city = city;
        this.image = image;
        this.badge = badge;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getImage() {
        return image;
    }

    public String getBadge() {
        return badge;
    }
}
