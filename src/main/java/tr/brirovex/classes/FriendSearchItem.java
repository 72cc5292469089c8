/*
 * Serializable holder of one friend search result: id, name, city and image, set once and read
 * through getters. FiringFriendItem extends it without adding fields.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class FriendSearchItem implements Serializable {
    private String id, name, city, image;

    public FriendSearchItem(String id, String name, String city, String image) {
        this.id = id;
        this.name = name;
        this.city = city;
        this.image = image;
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
}
