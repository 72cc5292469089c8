package tr.brirovex.classes;

import java.io.Serializable;

public class SurveyOptionItem implements Serializable {
    private String title, id;
    /**
     * Position of the chosen answer among the question's options; -1 until one is chosen.
     */
    private int selected = -1;

    public SurveyOptionItem(String title, String id) {
        this.title = title;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }
}
