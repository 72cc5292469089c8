// Backend stand-in: the menu's paths (categories, products, product details, favourites).
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MenuPaths {
    public static void register(Server s) {
        // param1 user id, param2 category id. part1: its sub-categories, [##] records of
        // id[#]title[#]image[#]sub[#]prom[#]order.
        s.on("/get_sub_categories_data_list.php", r -> {
            List<String> recs = new ArrayList<>();
            for (Map<String, String> c : r.store.where("categories", "parent", r.p(2)))
                recs.add(Reply.fields(c.get("id"), c.get("title"), c.get("image"), c.get("sub"), c.get("prom"), c.get("order")));
            return Reply.rows(Reply.records(recs));
        });
        // param1 category id, param2 type ("1": the category's products), param3 user id.
        s.on("/get_products_data_list.php", r -> {
            List<String> recs = new ArrayList<>();
            if (r.p(2).equals("1"))
                for (Map<String, String> p : r.store.where("products", "category", r.p(1)))
                    recs.add(product(r.store, p, r.p(3)));
            return Reply.rows(Reply.records(recs));
        });
        // param1 user id. part1: the user's favourite products, records as above.
        s.on("/favorites/get_favorites_data_list.php", r -> {
            List<String> recs = new ArrayList<>();
            for (Map<String, String> f : r.store.where("favorites", "user", r.p(1))) {
                Map<String, String> p = r.store.find("products", "id", f.get("product"));
                if (p != null) recs.add(product(r.store, p, r.p(1)));
            }
            return Reply.rows(Reply.records(recs));
        });
        // param1 user id, param2 product id. Toggles the favourite; part1 the new state, ACTIVE or
        // PASSIVE (FAIL for an unknown user or product).
        s.on("/favorites/add_remove_favorite.php", r -> {
            String user = r.p(1), product = r.p(2);
            if (r.store.find("users", "id", user) == null || r.store.find("products", "id", product) == null)
                return Reply.rows("FAIL");
            if (r.store.remove("favorites", f -> user.equals(f.get("user")) && product.equals(f.get("product"))))
                return Reply.rows("PASSIVE");
            r.store.add("favorites", "user", user, "product", product);
            return Reply.rows("ACTIVE");
        });
        // param1 user id, param2 product id. part1: the price options joined by [--], each
        // id[-]type[-]unit[-]package[-]price[-]discount price[-]promotion image, or a text line
        // (HTML in the first field, type and unit empty); part2: the number of lines in the
        // user's cart; part3: the product image; part4: its promotion image.
        s.on("/cart_controls/get_selected_product_details.php", r -> {
            Map<String, String> p = r.store.find("products", "id", r.p(2));
            if (p == null) return "fail";
            List<String> opts = new ArrayList<>();
            for (Map<String, String> o : r.store.where("product_prices", "product", p.get("id")))
                opts.add(o.get("text").isEmpty()
                        ? String.join("[-]", o.get("id"), o.get("type"), o.get("unit"), o.get("package"), o.get("price"), o.get("discount"), o.get("prom"))
                        : o.get("text"));
            int cart = r.store.where(CART, "user", r.p(1)).size();
            return Reply.rows(String.join("[--]", opts), String.valueOf(cart), p.get("image"), p.get("prom"));
        });
    }

    /** The cart lines table (the order area's). */
    public static final String CART = "cart";

    /** id[#]title[#]desc[#]price[#]image[#]price2[#]fav[#]button[#]prom[#]prom2[#]favId for this user. */
    static String product(Store store, Map<String, String> p, String user) {
        Map<String, String> fav = null;
        for (Map<String, String> f : store.where("favorites", "user", user))
            if (p.get("id").equals(f.get("product"))) fav = f;
        return Reply.fields(p.get("id"), p.get("title"), p.get("desc"), p.get("price"), p.get("image"), p.get("price2"),
                fav != null ? "1" : "0", p.get("button"), p.get("prom"), p.get("prom2"), fav != null ? fav.get("id") : "");
    }
}
