/*
 * Holds twelve strings about one person-like record, including block_me, blocked, chat and follow,
 * set once and read through one getter each. Nothing is parsed or validated.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class FriendItem implements Serializable {
    private String id, name, detail, image, badge, block_me, blocked, profil, chat, gender, city, follow;

    /**
     * Parameters follow the field declaration order one to one, so the twelfth argument is follow.
     * Any yes/no style value in block_me, blocked or follow stays a string, and callers must
     * compare it as text.
     */
    public FriendItem(String id, String name, String detail, String image, String badge, String block_me, String blocked, String profil, String chat, String gender, String city, String follow) {
        this.id = id;
        this.name = name;
        this.detail = detail;
        this.image = image;
        this.badge = badge;
        this.block_me = block_me;
        this.blocked = blocked;
        this.profil = profil;
        this.chat = chat;
        this.gender = gender;
        this.city = city;
        this.follow = follow;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    public String getImage() {
        return image;
    }

    public String getBadge() {
        return badge;
    }

    public String getBlock_me() {
        return block_me;
    }

    public String getBlocked() {
        return blocked;
    }

    public String getProfil() {
        return profil;
    }

    public String getChat() {
        return chat;
    }

    public String getGender() {
        return gender;
    }

    public String getCity() {
        return city;
    }

    public String getFollow() {
        return follow;
    }
}
