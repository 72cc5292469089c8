/*
 * Serializable holder of one notification setting: id, title and current value strings fixed at
 * construction, so a changed setting needs a new object.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class NotificationSettingItem implements Serializable {
    private String id, title, value;

    public NotificationSettingItem(String id, String title, String value) {
        this.id = id;
        this.title = title;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
