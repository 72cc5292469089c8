/*
 * Holds thirteen strings about one product entry: ids, name, count in cart, three price values,
 * images, a maximum item count, a promotion added count and two order titles. They are set once in
 * the constructor and returned unchanged by getters. The class is Serializable and converts
 * nothing to numbers.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class SepetItem implements Serializable {
    private String product_id, product_name, product_count_in_cart, product_price_total, product_price_initial, product_price_discount, product_image, promotion_image_url, product_price_id, maximum_item_added, promotion_added_count, order_cash_title, order_discount_title;

    /**
     * All thirteen parameters follow the field declaration order, so each argument maps to the
     * field of the same name. No value is checked for null or format.
     */
    public SepetItem(String product_id, String product_name, String product_count_in_cart, String product_price_total, String product_price_initial, String product_price_discount, String product_image, String promotion_image_url, String product_price_id, String maximum_item_added, String promotion_added_count, String order_cash_title, String order_discount_title) {
        this.product_id = product_id;
        this.product_name = product_name;
        this.product_count_in_cart = product_count_in_cart;
        this.product_price_total = product_price_total;
        this.product_price_initial = product_price_initial;
        this.product_price_discount = product_price_discount;
        this.product_image = product_image;
        this.promotion_image_url = promotion_image_url;
        this.product_price_id = product_price_id;
        this.maximum_item_added = maximum_item_added;
        this.promotion_added_count = promotion_added_count;
        this.order_cash_title = order_cash_title;
        this.order_discount_title = order_discount_title;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    /**
     * The count is returned as a string, so callers must parse it before comparing it with
     * maximum_item_added or promotion_added_count.
     */
    public String getProduct_count_in_cart() {
        return product_count_in_cart;
    }

    /**
     * The three price getters return the strings as received. Any sum or difference between total,
     * initial and discount has to be computed by the caller after parsing.
     */
    public String getProduct_price_total() {
        return product_price_total;
    }

    public String getProduct_price_initial() {
        return product_price_initial;
    }

    public String getProduct_price_discount() {
        return product_price_discount;
    }

    public String getProduct_image() {
        return product_image;
    }

    public String getPromotion_image_url() {
        return promotion_image_url;
    }

    public String getProduct_price_id() {
        return product_price_id;
    }

    /**
     * Like the other counts in this class, this limit stays a string, and there is no int getter
     * for it.
     */
    public String getMaximum_item_added() {
        return maximum_item_added;
    }

    public String getPromotion_added_count() {
        return promotion_added_count;
    }

    public String getOrder_cash_title() {
        return order_cash_title;
    }

    public String getOrder_discount_title() {
        return order_discount_title;
    }
}
