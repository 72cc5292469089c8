/*
 * Serializable holder of one country record whose name, code and flag strings are stored as passed
 * and read through getters.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class CountryItem implements Serializable {
    private String id, name, code, flag;

    public CountryItem(String id, String name, String code, String flag) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.flag = flag;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getFlag() {
        return flag;
    }
}
