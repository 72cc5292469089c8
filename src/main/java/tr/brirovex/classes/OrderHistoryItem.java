/*
 * Holds ten strings about one order-history record, including products, amount, date, update,
 * branch, details and three *_title labels. They are fixed at construction and returned by
 * getters. The class is Serializable and does no parsing.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class OrderHistoryItem implements Serializable {
    private String id, products, date, amount, update, count_title, date_title, status_title, branch, details;

    /**
     * amount comes third and date fourth in the parameters, the reverse of the field order. The
     * remaining arguments follow the fields from update to details.
     */
    public OrderHistoryItem(String id, String products, String amount, String date, String update, String count_title, String date_title, String status_title, String branch, String details) {
        this.id = id;
        this.products = products;
        this.date = date;
        this.amount = amount;
        this.update = update;
        this.count_title = count_title;
        this.date_title = date_title;
        this.status_title = status_title;
        this.branch = branch;
        this.details = details;
    }

    public String getId() {
        return id;
    }

    public String getProducts() {
        return products;
    }

    public String getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

    public String getUpdate() {
        return update;
    }

    public String getCount_title() {
        return count_title;
    }

    public String getDate_title() {
        return date_title;
    }

    public String getStatus_title() {
        return status_title;
    }

    public String getBranch() {
        return branch;
    }

    public String getDetails() {
        return details;
    }
}
