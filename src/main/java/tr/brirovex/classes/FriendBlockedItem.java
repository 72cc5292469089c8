/*
 * Serializable holder of one blocked person record. Its constructor takes image before city, the
 * reverse of FriendSearchItem, so arguments must be passed in this class's own order.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class FriendBlockedItem implements Serializable {
    private String id, name, image, city, gender;

    public FriendBlockedItem(String id, String name, String image, String city, String gender) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.city = city;
        this.gender = gender;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
