/*
 * One product row in a product list, with price and special-price window, a single image, stock
 * limits, category and website id lists and a nested manufacturer. It exposes getters only and
 * derives one value, a capped stock quantity, the same way ProductAssociatedListDao does.
 */
package com.talrilix.android.daos;

import java.util.List;

public class ProductListDao {
    private String product_id;
    private String sku;
    private String name;
    private int set;
    private String type;
    /**
     * These keys are category_ids and website_ids, unlike categories and websites in
     * ProductInfoApiDao, so each payload must use the names of its own type.
     */
    private List<Integer> category_ids;
    private List<Integer> website_ids;
    private double price;
    private double special_price;
    private String special_from_date;
    private String special_to_date;
    private String image;
    private double stock_qty;
    private double max_sale_qty;
    private double min_sale_qty;
    private ManufacturerDao manufacturer;
    private boolean is_in_stock;

    /**
     * Truncates stock_qty to int and caps it by max_sale_qty when that is positive and below the
     * untruncated stock. Stock 8.9 with max 4 gives 4, and with max 0 it gives 8.
     */
    public int getValidStockQty() {
        int ret = (int) getStock_qty();
        if (getMax_sale_qty() > 0 && getMax_sale_qty() < getStock_qty()) {
            ret = (int) getMax_sale_qty();
        }
        return ret;
    }

    public double getPrice() {
        return price;
    }

    public double getSpecial_price() {
        return special_price;
    }

    public String getSpecial_from_date() {
        return special_from_date;
    }

    public String getSpecial_to_date() {
        return special_to_date;
    }

    public String getImage() {
        return image;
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

    public ManufacturerDao getManufacturer() {
        return manufacturer;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }

    public int getSet() {
        return set;
    }

    public String getType() {
        return type;
    }

    public List<Integer> getCategory_ids() {
        return category_ids;
    }

    public List<Integer> getWebsite_ids() {
        return website_ids;
    }

    public boolean isIs_in_stock() {
        return is_in_stock;
    }

    /**
     * This is a non-static inner class, so creating one other than by deserialization needs a
     * ProductListDao instance.
     */
    public class ManufacturerDao {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
