package tr.brirovex.classes;

import java.io.Serializable;

/**
 * A gift waiting for the friend's approval. time is the remaining time in seconds as sent;
 * countdown and endTime are filled by the list that shows the timer.
 */
public class AwaitngFiringItem implements Serializable {
    private String id, name, image, detail, status, time, products, block;
    private long countdown, endTime;

    public AwaitngFiringItem(String id, String name, String image, String detail, String status, String time, String products, String block) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.detail = detail;
        this.status = status;
        this.time = time;
        this.products = products;
        this.block = block;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getDetail() {
        return detail;
    }

    public String getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    /**
     * Product image addresses separated by commas.
     */
    public String getProducts() {
        return products;
    }

    public String getBlock() {
        return block;
    }

    public long getCountdown() {
        return countdown;
    }

    public void setCountdown(long countdown) {
        this.countdown = countdown;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
