/*
 * Holds one survey entry as four strings (id, title, image and complete), each set once by the
 * constructor and only read afterwards.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class SurveyMainItem implements Serializable {
    /**
     * complete stays a string; this class never interprets its value.
     */
    private String id, title, image, complete;

    public SurveyMainItem(String id, String title, String image, String complete) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.complete = complete;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getComplete() {
        return complete;
    }
}
