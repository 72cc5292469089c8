/*
 * Holds eleven strings about one product, including two prices, fav, favId, button, prom and
 * prom2. They are set once in the constructor and returned unchanged by getters. The class is
 * Serializable and has no setters.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class ProductItem implements Serializable {
    private String id, title, fav, desc, image, price, price2, button, prom, prom2, favId;

    /**
     * The parameter order is id, title, desc, price, image, price2, fav, button, prom, prom2,
     * favId, which differs from the field order. Values are assigned by name, so only a change to
     * this parameter list changes which argument lands in which field.
     */
    public ProductItem(String id, String title, String desc, String price, String image, String price2, String fav, String button, String prom, String prom2, String favId) {
        this.favId = favId;
        this.prom2 = prom2;
        this.id = id;
        this.title = title;
        this.desc = desc;
        this.image = image;
        this.price = price;
        this.price2 = price2;
        this.fav = fav;
        this.button = button;
        this.prom = prom;
    }

    public String getFavId() {
        return favId;
    }

    public String getProm2() {
        return prom2;
    }

    public String getButton() {
        return button;
    }

    public String getProm() {
        return prom;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getFav() {
        return fav;
    }

    public String getImage() {
        return image;
    }

    public String getDesc() {
        return desc;
    }

    public String getPrice() {
        return price;
    }

    public String getPrice2() {
        return price2;
    }
}
