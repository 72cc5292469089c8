/*
 * Holds six strings set once in the constructor and read back through getters, with no setters,
 * parsing or checks, and it is Serializable.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class ChatNewItem implements Serializable {
    private String id, name, image, gender, detail, city;

    /**
     * The parameter list puts detail before image, unlike the field declarations, so arguments
     * must follow this parameter order and not the field order.
     */
    public ChatNewItem(String id, String name, String detail, String image, String gender, String city) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.gender = gender;
        this.detail = detail;
        this.city = city;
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

    public String getDetail() {
        return detail;
    }

    public String getGender() {
        return gender;
    }
}
