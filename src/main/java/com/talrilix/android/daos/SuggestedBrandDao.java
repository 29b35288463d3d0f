/*
 * One suggested brand with id, name, image and two flags, plus the inherited fault fields.
 */
package com.talrilix.android.daos;

public class SuggestedBrandDao extends BaseApiDao {
    private int id;
    private String name;
    /**
     * is_active and include_in_menu are ints as received rather than booleans, so an absent key
     * reads as 0.
     */
    private int is_active;
    private int include_in_menu;
    private String image;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIs_active() {
        return is_active;
    }

    public int getInclude_in_menu() {
        return include_in_menu;
    }

    public String getImage() {
        return image;
    }
}
