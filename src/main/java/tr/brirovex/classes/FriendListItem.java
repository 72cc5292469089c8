/*
 * Packs three entries, each with an id, name, city and image, into one Serializable object.
 * Callers choose an entry by passing a position number to a getter instead of calling separate
 * getters per entry. All four getters share the same position rule, so reading one entry needs the
 * same position passed to each of them.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class FriendListItem implements Serializable {
    private String f_id, f_name, f_city, f_image, s_id, s_name, s_city, s_image, t_id, t_name, t_city, t_image;

    public FriendListItem(String f_id, String f_name, String f_city, String f_image, String s_id, String s_name, String s_city, String s_image, String t_id, String t_name, String t_city, String t_image) {
        this.f_id = f_id;
        this.f_name = f_name;
        this.f_city = f_city;
        this.f_image = f_image;
        this.s_id = s_id;
        this.s_name = s_name;
        this.s_city = s_city;
        this.s_image = s_image;
        this.t_id = t_id;
        this.t_name = t_name;
        this.t_city = t_city;
        this.t_image = t_image;
    }

    /**
     * Position 1 selects the f_ entry and 2 the s_ entry. Any other int, such as 0, 3 or -1, falls
     * through to the t_ entry; for example, getId(7) returns t_id.
     */
    public String getId(int position) {
        if (position == 1) {
            return f_id;
        } else if (position == 2) {
            return s_id;
        } else {
            return t_id;
        }
    }

    /**
     * Uses the same mapping as getId, so getName(2) returns s_name and getName(0) returns t_name.
     */
    public String getName(int position) {
        if (position == 1) {
            return f_name;
        } else if (position == 2) {
            return s_name;
        } else {
            return t_name;
        }
    }

    public String getCity(int position) {
        if (position == 1) {
            return f_city;
        } else if (position == 2) {
            return s_city;
        } else {
            return t_city;
        }
    }

    public String getImage(int position) {
        if (position == 1) {
            return f_image;
        } else if (position == 2) {
            return s_image;
        } else {
            return t_image;
        }
    }
}
