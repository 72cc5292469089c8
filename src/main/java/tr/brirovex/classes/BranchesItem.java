/*
 * Serializable holder of one branch record: nine strings set once in the constructor, with getters
 * for the id, name, detail, city, coordinates and image.
 */
package tr.brirovex.classes;

import java.io.Serializable;

/**
 * Coordinates stay as the strings the server sent; callers parse them.
 */
public class BranchesItem implements Serializable {
    /**
     * distance is stored exactly as passed, with no unit conversion or parsing here.
     */
    private String id, name, detail, city, lat, lng, phone, image, distance;

    public BranchesItem(String id, String name, String detail, String city, String lat, String lng, String phone, String image, String distance) {
        this.id = id;
        this.name = name;
        this.detail = detail;
        this.city = city;
        this.lat = lat;
        this.lng = lng;
        this.phone = phone;
        this.image = image;
        this.distance = distance;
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

    public String getCity() {
        return city;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getImage() {
        return image;
    }
}
