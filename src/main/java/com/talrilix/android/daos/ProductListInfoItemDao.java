/*
 * Immutable pair of an int id and a name, both fixed by the constructor; there are no setters.
 */
package com.talrilix.android.daos;

public class ProductListInfoItemDao {
    private int id;
    private String name;

    public ProductListInfoItemDao(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
