/*
 * Holds six strings, among them sub, prom and order, set once and returned by getters. Unlike most
 * item classes beside it, it does not implement Serializable, so it cannot go where a Serializable
 * is required.
 */
package tr.brirovex.classes;

public class MenuItem {
    private String id, title, image, sub, prom, order;

    public MenuItem(String id, String title, String image, String sub, String prom, String order) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.sub = sub;
        this.prom = prom;
        this.order = order;
    }

    public String getOrder() {
        return order;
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

    public String getSub() {
        return sub;
    }

    public String getImage() {
        return image;
    }
}
