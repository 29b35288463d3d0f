/*
 * Detail of a single product as one API response: identity, catalog links, manufacturer,
 * descriptive text, dimensions, pricing and stock, plus the BaseApiDao fault fields. Values are
 * set only by deserialization, because the class has no setters and computes nothing.
 */
package com.talrilix.android.daos;

import java.util.List;

public class ProductInfoApiDao extends BaseApiDao {

    /**
     * These stock values are doubles, and nothing here caps stock by the sale limit the way
     * getValidStockQty does in the list types.
     */
    private double stock_qty;
    
    private double max_sale_qty;

    private String product_id;

    private String sku;

    private int set;

    private String type;

    /**
     * getCategories and getWebsites return these lists themselves rather than copies, so changes
     * made through them alter this object; a list is null when its key is absent.
     */
    private List<Integer> categories;

    private List<Integer> websites;

    private int manufacturer_id;

    private String manufacturer_name;

    private String type_id;

    private String name;

    private String description;

    private String short_description;

    private double weight;

    private double act_dimension_width;

    private double act_dimension_height;

    private double act_dimension_depth;

    /**
     * status, required_options and has_options keep the payload's raw ints rather than booleans,
     * so an absent key reads as 0.
     */
    private int status;

    private int required_options;

    private int has_options;

    private double price;

    /**
     * special_price is stored beside price, with its date window kept as unparsed strings; no
     * getter here decides which price applies.
     */
    private double special_price;

    private String special_from_date;

    private String special_to_date;

    private boolean is_in_stock;

    public double getStock_qty() {
        return stock_qty;
    }

    public double getMax_sale_qty() {
        return max_sale_qty;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getSku() {
        return sku;
    }

    public int getSet() {
        return set;
    }

    public String getType() {
        return type;
    }

    public List<Integer> getCategories() {
        return categories;
    }

    public List<Integer> getWebsites() {
        return websites;
    }

    public int getManufacturer_id() {
        return manufacturer_id;
    }

    public String getManufacturer_name() {
        return manufacturer_name;
    }

    public String getType_id() {
        return type_id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getShort_description() {
        return short_description;
    }

    public double getWeight() {
        return weight;
    }

    public double getAct_dimension_width() {
        return act_dimension_width;
    }

    public double getAct_dimension_height() {
        return act_dimension_height;
    }

    public double getAct_dimension_depth() {
        return act_dimension_depth;
    }

    public int getStatus() {
        return status;
    }

    public int getRequired_options() {
        return required_options;
    }

    public int getHas_options() {
        return has_options;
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

    public boolean isIs_in_stock() {
        return is_in_stock;
    }
}
