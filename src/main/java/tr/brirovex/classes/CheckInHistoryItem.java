/*
 * Serializable holder of one check-in record, with getters for its title, date and address; all
 * four strings are fixed at construction.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class CheckInHistoryItem implements Serializable {
    private String id, title, date, address;

    public CheckInHistoryItem(String id, String title, String date, String address) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.address = address;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getAddress() {
        return address;
    }
}
