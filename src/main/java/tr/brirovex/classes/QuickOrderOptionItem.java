/*
 * Holds one quick-order choice made of a name, a title and an options string, plus a selection the
 * screen fills in later. The three constructor values never change; only selection has a setter.
 */
package tr.brirovex.classes;

import java.io.Serializable;

/**
 * Options arrive as one string separated by "[-]".
 */
public class QuickOrderOptionItem implements Serializable {
    private String name, title, options;
    /**
     * The chosen option; "" until the user picks one.
     */
    private String selection = "";

    /**
     * The options string is stored whole; nothing in this class splits it.
     */
    public QuickOrderOptionItem(String name, String title, String options) {
        this.name = name;
        this.title = title;
        this.options = options;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getOptions() {
        return options;
    }

    public String getSelection() {
        return selection;
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }
}
