/*
 * Serializable holder of one incoming friend request: five strings fixed at construction, each
 * with a getter. Code that acts on the sender needs getUser, not getId.
 */
package tr.brirovex.classes;

import java.io.Serializable;

/**
 * id is the request, user the person who sent it.
 */
public class FriendRequestItem implements Serializable {
    private String id, user, name, image, message;

    public FriendRequestItem(String id, String user, String name, String image, String message) {
        this.id = id;
        this.user = user;
        this.name = name;
        this.image = image;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getMessage() {
        return message;
    }
}
