package tr.brirovex.classes;

/** A friend to send coffees to: the same record as a friend search result. */
public class FiringFriendItem extends FriendSearchItem {

    public FiringFriendItem(String id, String name, String city, String image) {
        super(id, name, city, image);
    }
}
