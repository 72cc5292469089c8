/*
 * Serializable holder of one selectable item: an id, name, type and image plus three price
 * strings, all stored as passed and read through getters named after the fields.
 */
package tr.brirovex.classes;

import java.io.Serializable;

/**
 * An id of "0" with price "0" stands for an empty slot.
 */
public class CeptenAlMakeOwnItem implements Serializable {
    /**
     * price, price_type and price_id stay strings, so any arithmetic on a price needs parsing by
     * the caller.
     */
    private String id, name, type, image, price, price_type, price_id;

    public CeptenAlMakeOwnItem(String id, String name, String type, String image, String price, String price_type, String price_id) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.image = image;
        this.price = price;
        this.price_type = price_type;
        this.price_id = price_id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getImage() {
        return image;
    }

    public String getPrice() {
        return price;
    }

    public String getPrice_type() {
        return price_type;
    }

    public String getPrice_id() {
        return price_id;
    }
}
