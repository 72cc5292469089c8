package tr.brirovex.classes;

import java.io.Serializable;

/**
 * A gifted product the user owns: amount is how many there are, used how many are picked for
 * the next gift (0 at first).
 */
public class FireNewCoffeeItem implements Serializable {
    private String id, name, type, image;
    private int amount, used = 0;

    public FireNewCoffeeItem(String id, String name, String type, String image, int amount) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.image = image;
        this.amount = amount;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getImage() {
        return image;
    }

    public int getAmount() {
        return amount;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }
}
