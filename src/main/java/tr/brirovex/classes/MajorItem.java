/*
 * Holds twelve strings: number, name, city, image, three title/count pairs, an id and friend. They
 * are set once in the constructor and returned unchanged by getters. The class is Serializable and
 * has no setters or parsing.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class MajorItem implements Serializable {
    private String friend, number, name, city, image, title1, count1, title2, count2, title3, count3, id;

    /**
     * number comes first and friend last in the parameter list, although friend is the first
     * declared field. id is the eleventh argument, so callers must follow this order exactly.
     */
    public MajorItem(String number, String name, String city, String image, String title1, String count1, String title2, String count2, String title3, String count3, String id, String friend) {
        this.friend = friend;
        this.number = number;
        this.name = name;
        this.city = city;
        this.image = image;
        this.title1 = title1;
        this.count1 = count1;
        this.title2 = title2;
        this.count2 = count2;
        this.title3 = title3;
        this.count3 = count3;
        this.id = id;
    }

    public String getFriend() {
        return friend;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getImage() {
        return image;
    }

    /**
     * title1 pairs with count1, title2 with count2 and title3 with count3. The counts come back as
     * raw strings, and callers must parse them before doing arithmetic.
     */
    public String getTitle1() {
        return title1;
    }

    public String getCount1() {
        return count1;
    }

    public String getTitle2() {
        return title2;
    }

    public String getCount2() {
        return count2;
    }

    public String getTitle3() {
        return title3;
    }

    public String getCount3() {
        return count3;
    }

    public String getId() {
        return id;
    }
}
