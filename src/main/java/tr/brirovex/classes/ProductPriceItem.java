/*
 * Holds seven strings for one price option: an id, type name, unit, package title, package amount,
 * discounted package amount and a promotion image URL. They are set once in the constructor and
 * returned by getters, and the class is Serializable.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class ProductPriceItem implements Serializable {
    private String price_id, price_type_name, price_unit, price_package_title, package_price_amount, package_discount_price_amount, promotion_image_url;

    /**
     * Parameters match the field declaration order exactly. Nothing is trimmed, parsed or
     * null-checked.
     */
    public ProductPriceItem(String price_id, String price_type_name, String price_unit, String price_package_title, String package_price_amount, String package_discount_price_amount, String promotion_image_url) {
        this.price_id = price_id;
        this.price_type_name = price_type_name;
        this.price_unit = price_unit;
        this.price_package_title = price_package_title;
        this.package_price_amount = package_price_amount;
        this.package_discount_price_amount = package_discount_price_amount;
        this.promotion_image_url = promotion_image_url;
    }

    public String getPrice_id() {
        return price_id;
    }

    public String getPrice_type_name() {
        return price_type_name;
    }

    public String getPrice_unit() {
        return price_unit;
    }

    public String getPrice_package_title() {
        return price_package_title;
    }

    /**
     * Both package amounts are returned as the raw strings received. Any numeric use needs parsing
     * by the caller, which must also handle empty or non-numeric text.
     */
    public String getPackage_price_amount() {
        return package_price_amount;
    }

    public String getPackage_discount_price_amount() {
        return package_discount_price_amount;
    }

    public String getPromotion_image_url() {
        return promotion_image_url;
    }
}
