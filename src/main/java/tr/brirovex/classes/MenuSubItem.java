/*
 * Holds seven strings, including two prices and prom, set once in the constructor and returned
 * unchanged by getters; it is Serializable.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class MenuSubItem implements Serializable {
    private String id, title, desc, image, price, price2, prom;

    /**
     * The parameter order is id, title, image, desc, while the fields list desc before image, so
     * the third argument is the image.
     */
    public MenuSubItem(String id, String title, String image, String desc, String price, String price2, String prom) {
        this.id = id;
        this.title = title;
        this.desc = desc;
        this.image = image;
        this.price = price;
        this.price2 = price2;
        this.prom = prom;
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
