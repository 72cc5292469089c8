/*
 * Carries eight strings about a product plus one mutable int counter, used_amount. The counter
 * starts at zero and changes only through setUsed_amount. getRequest_total_balance is the only
 * getter that converts its string to an int, returning 0 when parsing fails. The class is
 * Serializable.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class QuickOrderProductItem implements Serializable {
    private String request_product_id, request_price_id, request_product_name, request_total_balance, request_product_image, request_remain_item, request_order_unit, product_option_status;
    /**
     * This is the only mutable field. The constructor sets it to 0 again, so each new instance
     * starts with a zero count.
     */
    private int used_amount = 0;

    public QuickOrderProductItem(String request_product_id, String request_price_id, String request_product_name, String request_total_balance, String request_product_image, String request_remain_item, String request_order_unit, String product_option_status) {
        this.request_product_id = request_product_id;
        this.request_price_id = request_price_id;
        this.request_product_name = request_product_name;
        this.request_total_balance = request_total_balance;
        this.request_product_image = request_product_image;
        this.request_remain_item = request_remain_item;
        this.request_order_unit = request_order_unit;
        this.product_option_status = product_option_status;
        this.used_amount = 0;
    }

    public int getUsed_amount() {
        return used_amount;
    }

    /**
     * An argument of exactly 1 adds one, and any other value subtracts one. The method returns the
     * updated count and enforces no bound in either direction. Starting from 0, two calls with 1
     * give 2, then a call with 0 gives 1, and two more calls with 0 give -1.
     */
    public int setUsed_amount(int i) {
        if (i == 1) {
            used_amount = used_amount + 1;
        } else {
            used_amount = used_amount - 1;
        }

        return used_amount;
    }

    public String getRequest_product_id() {
        return request_product_id;
    }

    public String getRequest_price_id() {
        return request_price_id;
    }

    public String getRequest_product_name() {
        return request_product_name;
    }

    /**
     * Parses request_total_balance with Integer.parseInt and falls back to 0 on any exception. For
     * example, "12" gives 12, while "12.5", "" or null all give 0, so a result of 0 cannot tell a
     * real zero apart from unparsable text.
     */
    public int getRequest_total_balance() {
        int r = 0;
        try {
            r = Integer.parseInt(request_total_balance);
        } catch (Exception e) {
        }

        return r;
    }

    public String getRequest_product_image() {
        return request_product_image;
    }

    public String getRequest_remain_item() {
        return request_remain_item;
    }

    public String getRequest_order_unit() {
        return request_order_unit;
    }

    public String getProduct_option_status() {
        return product_option_status;
    }
}
