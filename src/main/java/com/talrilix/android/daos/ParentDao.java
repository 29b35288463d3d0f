package com.talrilix.android.daos;

import java.io.Serializable;

/**
 * The parent (configurable) product of an order item, wishlist entry or history entry.
 */
public class ParentDao implements Serializable {
    private String id;
    private String sku;
    private String name;

    public String getId() {
        return id;
    }

    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }
}
