/*
 * One region's numeric id, code and name; its fields are all int or String, so Java serialization
 * covers the whole object.
 */
package com.talrilix.android.daos;

import java.io.Serializable;

public class RegionListDao implements Serializable {
    private int region_id;
    private String code;
    private String name;

    public int getRegion_id() {
        return region_id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
