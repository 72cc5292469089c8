/*
 * Holds five strings fixed at construction and returns each through its own getter. It has no
 * setters, and it implements Serializable so instances can go through Java object serialization.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class AddressItem implements Serializable {
    private String value, title, key, type, reqıired;

    public AddressItem(String value, String title, String key, String type, String reqıired) {
        this.value = value;
        this.title = title;
        this.key = key;
        this.type = type;
        this.reqıired = reqıired;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getReqıired() {
        return reqıired;
    }
}
