/*
 * Response with two ProductListInfoItemDao lists, categories and manufacturer, plus the inherited
 * fault fields; each list is null if its key is absent.
 */
package com.talrilix.android.daos;

import java.util.List;

public class ProductListInfoApiDao extends BaseApiDao {
    private List<ProductListInfoItemDao> categories;
    private List<ProductListInfoItemDao> manufacturer;

    public List<ProductListInfoItemDao> getCategories() {
        return categories;
    }

    public List<ProductListInfoItemDao> getManufacturer() {
        return manufacturer;
    }
}
