/*
 * One associated product entry with size, color and stock limits; from these it derives a capped
 * whole-number quantity.
 */
package com.talrilix.android.daos;

public class ProductAssociatedListDao {
    private boolean is_in_stock;
    private String id;
    private String sku;
    private String name;
    private double stock_qty;
    private double max_sale_qty;
    private double min_sale_qty;
    private String size;
    private String color;

    public boolean isIs_in_stock() {
        return is_in_stock;
    }

    public String getId() {
        return id;
    }

    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }

    public double getStock_qty() {
        return stock_qty;
    }

    public double getMax_sale_qty() {
        return max_sale_qty;
    }

    public double getMin_sale_qty() {
        return min_sale_qty;
    }

    public String getSize() {
        return size;
    }

    public String getColor() {
        return color;
    }

    /**
     * Returns stock_qty truncated to int, capped by max_sale_qty only when that is positive and
     * below the untruncated stock. Stock 10.7 with max 5 gives 5, stock 3 with max 5 gives 3, and
     * max 0 gives 10 from 10.7. min_sale_qty is not used.
     */
    public int getValidStockQty() {
        int ret = (int) getStock_qty();
        if (getMax_sale_qty() > 0 && getMax_sale_qty() < getStock_qty()) {
            ret = (int) getMax_sale_qty();
        }
        return ret;
    }
}
