package com.talrilix.android.daos;

/**
 * A product the customer ordered; id is the product id.
 */
public class ProductHistoryDao {
    private String id;
    private String sku;
    private ParentDao parent;

    public String getId() {
        return id;
    }

    public String getSku() {
        return sku;
    }

    public ParentDao getParent() {
        return parent;
    }
}
