/*
 * Holds a survey sub-entry's title and id, both fixed by the constructor and read through getters.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class SurveySubItem implements Serializable {
    private String title, id;

    public SurveySubItem(String title, String id) {
        this.title = title;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }
}
