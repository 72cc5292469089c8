/*
 * Serializable holder of one invoice row: seven strings fixed at construction and read through
 * getters.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class InvoicesItem implements Serializable {
    /**
     * Every value, total and amount included, is kept as the string passed in, so callers parse
     * any numbers themselves.
     */
    private String id, products, date, total, amount, button, url;

    public InvoicesItem(String id, String products, String date, String total, String amount, String button, String url) {
        this.id = id;
        this.products = products;
        this.date = date;
        this.total = total;
        this.amount = amount;
        this.button = button;
        this.url = url;
    }

    public String getProducts() {
        return products;
    }

    public String getDate() {
        return date;
    }

    public String getTotal() {
        return total;
    }

    public String getAmount() {
        return amount;
    }

    public String getButton() {
        return button;
    }

    public String getUrl() {
        return url;
    }
}
