// Backend stand-in: ordering. The mobile order entry screens (CeptenAl, CeptenAlCategories), the
// make-your-own package (CeptenAlMakeOwnProducts), the cart (cart: one line per product and price
// option, its count; MenuSubSub adds to it too), the billing address (addresses), checkout and the
// order it places (orders), and quick orders: branches nearest first, the products the user has a
// balance of (quick_balances), their options (quick_options) and the request that spends the
// balance (quick_orders). Products, prices, categories and branches are the menu area's tables.
package backend;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.nio.charset.StandardCharsets;

public class OrderPaths {
    private static final String C = "/cart_controls/";

    public static void register(Server s) {
        // param1 user. part1: the entry sections, records id[#]title[#]image[#]sub[#]prom[#]order
        // (sub names the screen a section opens); part2: the header image.
        s.on(C + "get_ceptenal_category_data_list.php", r -> {
            List<String> recs = new ArrayList<>();
            for (Map<String, String> c : r.store.table("ceptenal_sections"))
                recs.add(Reply.fields(c.get("id"), c.get("title"), c.get("image"), c.get("sub"), "", ""));
            return Reply.rows(Reply.records(recs), settings(r).get("header"));
        });

        // param1 user. part1: the menu's top categories (order 1) and the favourites entry
        // (order 2), records as above; part2: the header image.
        s.on(C + "get_ceptenal_data_list.php", r -> {
            List<String> recs = new ArrayList<>();
            for (Map<String, String> c : r.store.where("categories", "parent", "0"))
                recs.add(Reply.fields(c.get("id"), c.get("title"), c.get("image"), c.get("sub"), c.get("prom"), "1"));
            recs.add(Reply.fields("0", settings(r).get("favorites"), "", "0", "", "2"));
            return Reply.rows(Reply.records(recs), settings(r).get("header"));
        });

        // param2 main category, param3 sub category ("0": the first). Base64 of JSON: part1 the
        // top categories, part2 the chosen one's sub categories, part3 its products, one per price
        // option: [id, name, size, image, price, currency, price id].
        s.on(C + "get_category_product_data_list.php", r -> {
            List<Map<String, String>> mains = r.store.where("categories", "parent", "0");
            Map<String, String> main = pick(mains, r.p(2));
            List<Map<String, String>> subs = main == null ? List.of() : r.store.where("categories", "parent", main.get("id"));
            Map<String, String> sub = pick(subs, r.p(3));
            String shown = sub != null ? sub.get("id") : main != null ? main.get("id") : "";
            List<List<String>> products = new ArrayList<>();
            for (Map<String, String> p : r.store.where("products", "category", shown))
                for (Map<String, String> o : prices(r.store, p.get("id")))
                    products.add(List.of(p.get("id"), p.get("title"), o.get("unit"), p.get("image"), o.get("price"),
                            settings(r).get("currency"), o.get("id")));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("part1", categories(mains));
            out.put("part2", categories(subs));
            out.put("part3", products);
            return Base64.getEncoder().encodeToString(new Gson().toJson(out).getBytes(StandardCharsets.UTF_8));
        });

        // param1 user. part1: the cart lines, records of product id[#]name[-]size[#]count[#]line
        // total[#]unit price[#]discounted price[#]image[#]promotion image[#]price id[#]most per
        // line[#]promotion count[#]price title[#]discount title; part2: the totals as HTML;
        // part3: the amount to pay; part4: the number of items; part5: a message that blocks
        // checkout ("" when none); part6: the billing address.
        s.on(C + "get_cart_product_data_list.php", r -> {
            String user = r.p(1);
            Map<String, String> set = settings(r);
            List<String> recs = new ArrayList<>();
            int items = 0;
            for (Map<String, String> line : r.store.where("cart", "user", user)) {
                Map<String, String> p = r.store.find("products", "id", line.get("product"));
                Map<String, String> o = r.store.find("product_prices", "id", line.get("price_id"));
                if (p == null || o == null) continue;
                int n = (int) num(line.get("count"));
                items += n;
                boolean discounted = !o.get("discount").isEmpty();
                recs.add(Reply.fields(p.get("id"), p.get("title") + "[-]" + o.get("unit"), n, money(r, n * unit(o)),
                        money(r, num(o.get("price"))), discounted ? money(r, num(o.get("discount"))) : "", p.get("image"),
                        o.get("prom"), o.get("id"), set.get("max_per_item"), "", "Price", discounted ? "Discounted" : ""));
            }
            double total = cartTotal(r.store, user);
            String block = items > 0 && total < num(set.get("min_amount"))
                    ? "The minimum order amount is " + money(r, num(set.get("min_amount"))) + ". Please add more products."
                    : "";
            String html = "<html><body><p>Items: " + items + "</p><p><b>Total: " + money(r, total) + "</b></p></body></html>";
            return Reply.rows(Reply.records(recs), html, String.format(Locale.US, "%.2f", total), String.valueOf(items),
                    block, address(r.store, user));
        });

        // param1 user, param2 product, param3 the line's new count, param4 price id. part1 OK or
        // FAIL, part2 the message.
        s.on(C + "add_or_update_item_in_cart.php", r -> {
            String user = r.p(1), product = r.p(2), price = r.p(4);
            if (r.store.find("users", "id", user) == null) return Reply.rows("FAIL", "Please sign in to order.");
            Map<String, String> o = r.store.find("product_prices", "id", price);
            if (r.store.find("products", "id", product) == null || o == null || !product.equals(o.get("product"))
                    || o.get("price").isEmpty())
                return Reply.rows("FAIL", "Please choose a size of this product.");
            int n = (int) num(r.p(3)), max = (int) num(settings(r).get("max_per_item"));
            if (n < 1 || n > max) return Reply.rows("FAIL", "You can order 1 to " + max + " of a product.");
            Map<String, String> line = line(r.store, user, product, price);
            if (line == null) r.store.add("cart", "user", user, "product", product, "price_id", price, "count", String.valueOf(n));
            else line.put("count", String.valueOf(n));
            return Reply.rows("OK", "Your cart has been updated.");
        });

        // param1 user, param2 product, param3 price id. part1 OK or FAIL, part2 the message.
        s.on(C + "delete_selected_product_in_cart.php", r -> {
            Map<String, String> line = line(r.store, r.p(1), r.p(2), r.p(3));
            if (line == null) return Reply.rows("FAIL", "This product is no longer in your cart.");
            r.store.remove("cart", l -> l == line);
            return Reply.rows("OK", "The product has been removed from your cart.");
        });

        // param1 user. part1: the address fields, records value[#]title[#]key[#]type[#]required
        // (type 4 words, 6 postcode, 7 digits, 12 a city from the list).
        s.on(C + "get_address_list.php", r -> {
            Map<String, String> a = r.store.find("addresses", "user", r.p(1));
            List<String> recs = new ArrayList<>();
            for (Map<String, String> f : r.store.table("address_fields"))
                recs.add(Reply.fields(a == null ? "" : a.get(f.get("key")), f.get("title"), f.get("key"), f.get("type"), f.get("required")));
            return Reply.rows(Reply.records(recs));
        });

        // param1 user, param2 the values in field order joined by [#]. part1 OK or FAIL, part2.
        s.on(C + "add_address_request.php", r -> {
            String user = r.p(1);
            if (r.store.find("users", "id", user) == null) return Reply.rows("FAIL", "Please sign in first.");
            List<Map<String, String>> fields = r.store.table("address_fields");
            String[] values = r.p(2).split("\\[#\\]", -1);
            if (values.length != fields.size()) return Reply.rows("FAIL", "Please fill in the address form again.");
            for (int i = 0; i < values.length; i++)
                if (fields.get(i).get("required").equals("1") && values[i].trim().isEmpty())
                    return Reply.rows("FAIL", fields.get(i).get("title") + " is required.");
            Map<String, String> a = r.store.find("addresses", "user", user);
            if (a == null) a = r.store.add("addresses", "user", user);
            for (int i = 0; i < values.length; i++) a.put(fields.get(i).get("key"), values[i].trim());
            return Reply.rows("OK", "Your address has been saved.");
        });

        // param1 user. Base64 of JSON: part1 the billing address ("" when none).
        s.on(C + "get_checkout_data_list.php", r -> {
            String json = new Gson().toJson(Map.of("part1", address(r.store, r.p(1))));
            return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        });

        // PaymentCard, once the card is charged. param1 user, param2 item count, param3 amount,
        // param4 the make-your-own package "product,price:..." ("" for the cart). The cart is
        // emptied into one order. part1 OK or FAIL, part2 the message.
        s.on(C + "send_order_request.php", r -> {
            String user = r.p(1);
            if (r.store.find("users", "id", user) == null) return Reply.rows("FAIL", "Please sign in to order.");
            if (address(r.store, user).isEmpty()) return Reply.rows("FAIL", "Please add your billing address.");
            List<String> items = new ArrayList<>();
            double total = 0;
            if (!r.p(4).isEmpty()) {
                for (String slot : r.p(4).split(":")) {
                    String[] pp = slot.split(",");
                    Map<String, String> o = pp.length == 2 ? r.store.find("product_prices", "id", pp[1]) : null;
                    if (o == null || !pp[0].equals(o.get("product")) || o.get("price").isEmpty())
                        return Reply.rows("FAIL", "Please fill every slot of your package again.");
                    items.add(pp[0] + "," + pp[1] + ",1");
                    total += num(o.get("price"));
                }
            } else {
                for (Map<String, String> l : r.store.where("cart", "user", user))
                    items.add(l.get("product") + "," + l.get("price_id") + "," + l.get("count"));
                total = cartTotal(r.store, user);
                if (!items.isEmpty() && total < num(settings(r).get("min_amount")))
                    return Reply.rows("FAIL", "The minimum order amount is " + money(r, num(settings(r).get("min_amount"))) + ".");
            }
            if (items.isEmpty()) return Reply.rows("FAIL", "There are no products in your cart.");
            Map<String, String> order = r.store.add("orders", "user", user, "items", String.join(":", items),
                    "amount", String.format(Locale.US, "%.2f", total), "date", now(), "status", "received");
            if (r.p(4).isEmpty()) r.store.remove("cart", l -> user.equals(l.get("user")));
            return Reply.rows("OK", "Your order number " + order.get("id") + " (" + money(r, total) + ") has been received.");
        });

        // param1 user, param2/param3 latitude/longitude. part1: the branches nearest first,
        // records id[#]name[#]detail[#]city[#]phone[#]image[#]lat[#]lng[#]distance; part2: a
        // message instead when the user has nothing to quick order, HTML[-]button[-]action
        // (BluredMessageMenu2 opens the mobile order under the quick order's title).
        s.on(C + "get_nearest_branches_data_list.php", r -> {
            boolean any = false;
            for (Map<String, String> b : r.store.where("quick_balances", "user", r.p(1))) any |= num(b.get("balance")) > 0;
            if (!any) return Reply.rows("", "<p>You have no products to quick order yet. Meanwhile you can order ahead from the menu.</p>"
                    + "[-]Order ahead[-]SEGUEFORCEPTENALVIEW");
            double lat = num(r.p(2)), lng = num(r.p(3));
            List<Map<String, String>> branches = new ArrayList<>(r.store.table("branches"));
            branches.sort(Comparator.comparingDouble(b -> BranchPaths.km(b, lat, lng)));
            List<String> recs = new ArrayList<>();
            for (Map<String, String> b : branches)
                recs.add(Reply.fields(b.get("id"), b.get("name"), b.get("detail"), b.get("city"), b.get("phone"), b.get("image"),
                        b.get("lat"), b.get("lng"), String.format(Locale.US, "%.1f km", BranchPaths.km(b, lat, lng))));
            return Reply.rows(Reply.records(recs), "");
        });

        // param1 user, param2 branch. part1: the products the user has a balance of, records
        // product[#]price id[#]name[-]size[#]balance[#]image[#]balance text[#]unit[#]options (1
        // when the product has options to choose).
        s.on(C + "get_quick_ordered_data_list.php", r -> {
            List<String> recs = new ArrayList<>();
            for (Map<String, String> b : r.store.where("quick_balances", "user", r.p(1))) {
                Map<String, String> p = r.store.find("products", "id", b.get("product"));
                Map<String, String> o = r.store.find("product_prices", "id", b.get("price_id"));
                if (p == null || o == null || num(b.get("balance")) <= 0) continue;
                recs.add(Reply.fields(p.get("id"), o.get("id"), p.get("title") + "[-]" + o.get("unit"), b.get("balance"), p.get("image"),
                        "You have " + b.get("balance"), o.get("package"), r.store.where("quick_options", "product", p.get("id")).isEmpty() ? "0" : "1"));
            }
            return Reply.rows(Reply.records(recs));
        });

        // param2 product, param3 price id, param4 amount. part1: the options to choose, records
        // name[#]title[#]choices joined by [-]; part2: the screen's title.
        s.on(C + "get_quick_ordered_option_data_list.php", r -> {
            Map<String, String> p = r.store.find("products", "id", r.p(2));
            Map<String, String> o = r.store.find("product_prices", "id", r.p(3));
            if (p == null || o == null) return Reply.rows("", "");
            List<String> recs = new ArrayList<>();
            for (Map<String, String> q : r.store.where("quick_options", "product", p.get("id")))
                recs.add(Reply.fields(q.get("name"), q.get("title"), q.get("options")));
            return Reply.rows(Reply.records(recs), r.p(4) + " x " + p.get("title") + " (" + o.get("unit") + ")");
        });

        // param1 user, param2 product, param3 price id, param4 amount, param5 branch, param6 the
        // options chosen, comma separated ("-" for none), param7 a note. Spends the balance and
        // records the request for the branch. part1 OK or FAIL, part2 the message (on OK as
        // HTML[-]button[-]CLS, for BluredMessageMenu2).
        s.on(C + "send_quick_order_request.php", r -> {
            String user = r.p(1);
            Map<String, String> bal = null;
            for (Map<String, String> b : r.store.where("quick_balances", "user", user))
                if (b.get("product").equals(r.p(2)) && b.get("price_id").equals(r.p(3))) bal = b;
            Map<String, String> branch = r.store.find("branches", "id", r.p(5));
            int n = (int) num(r.p(4)), have = bal == null ? 0 : (int) num(bal.get("balance"));
            if (branch == null) return Reply.rows("FAIL", "Please choose a branch again.");
            if (n < 1 || n > have) return Reply.rows("FAIL", "You have " + have + " of this product to order.");
            int options = r.store.where("quick_options", "product", r.p(2)).size();
            String chosen = r.p(6).equals("-") ? "" : r.p(6);
            if ((chosen.isEmpty() ? 0 : chosen.split(",").length) != options) return Reply.rows("FAIL", "Please make all the selections.");
            bal.put("balance", String.valueOf(have - n));
            r.store.add("quick_orders", "user", user, "branch", branch.get("id"), "product", r.p(2), "price_id", r.p(3),
                    "amount", String.valueOf(n), "options", chosen, "note", r.p(7), "date", now(), "status", "waiting");
            Map<String, String> p = r.store.find("products", "id", r.p(2));
            return Reply.rows("OK", "<p>Your order of " + n + " x " + p.get("title") + " has been sent to " + branch.get("name")
                    + ". It will be ready shortly.</p>[-]OK[-]CLS");
        });
    }

    private static Map<String, String> settings(Request r) {
        return r.store.table("order_settings").get(0);
    }

    /** The record with this id, or the first one for "0" or an id not in the list. */
    private static Map<String, String> pick(List<Map<String, String>> list, String id) {
        for (Map<String, String> m : list) if (m.get("id").equals(id)) return m;
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<List<String>> categories(List<Map<String, String>> list) {
        List<List<String>> out = new ArrayList<>();
        for (Map<String, String> c : list)
            out.add(List.of(c.get("id"), c.get("title"), c.get("image"), c.get("sub"), c.get("prom"), c.get("order")));
        return out;
    }

    /** A product's price options (the text-only lines left out). */
    private static List<Map<String, String>> prices(Store store, String product) {
        return store.where("product_prices", o -> product.equals(o.get("product")) && !o.get("price").isEmpty());
    }

    private static Map<String, String> line(Store store, String user, String product, String price) {
        for (Map<String, String> l : store.where("cart", "user", user))
            if (l.get("product").equals(product) && l.get("price_id").equals(price)) return l;
        return null;
    }

    /** The price paid for one: the discounted price when there is one. */
    private static double unit(Map<String, String> o) {
        return num(o.get(o.get("discount").isEmpty() ? "price" : "discount"));
    }

    private static double cartTotal(Store store, String user) {
        double total = 0;
        for (Map<String, String> l : store.where("cart", "user", user)) {
            Map<String, String> o = store.find("product_prices", "id", l.get("price_id"));
            if (o != null) total += num(l.get("count")) * unit(o);
        }
        return total;
    }

    /** The stored billing address as "value | value | ...", "" when there is none. */
    private static String address(Store store, String user) {
        Map<String, String> a = store.find("addresses", "user", user);
        if (a == null) return "";
        List<String> parts = new ArrayList<>();
        for (Map<String, String> f : store.table("address_fields")) parts.add(a.getOrDefault(f.get("key"), ""));
        return String.join(" | ", parts);
    }

    private static String money(Request r, double amount) {
        return String.format(Locale.US, "%.2f %s", amount, settings(r).get("currency"));
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }
}
