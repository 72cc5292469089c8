package tr.brirovex.classes;

import java.io.Serializable;

/**
 * One sticker row: its caption and the drawable resource that pictures it.
 */
public class StickerItem implements Serializable {
    private String title;
    private int image;

    public StickerItem(String title, int image) {
        this.title = title;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public int getImage() {
        return image;
    }
}
