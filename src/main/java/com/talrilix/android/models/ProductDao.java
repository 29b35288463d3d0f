/*
 * Local persisted product record copied from API list rows. It keeps a discount as a pair:
 * setProductDaoFromObjRpc stores a positive special price in price and moves the regular price to
 * oldPrice. getValidPrice reads that pair back, and it and ProductCartDao test the special dates
 * through isWithinDates. getValidStockQty derives the orderable quantity from stock_qty and
 * max_sale_qty. setProductDaoFromObjRpc leaves description, weight, dimensions, category and
 * ratings untouched.
 */
package com.talrilix.android.models;

import com.orm.SugarRecord;
import com.talrilix.android.daos.ProductListDao;
import com.talrilix.android.utils.Utils;

import java.util.Date;

/**
 * The local copy of a product. While a special price applies, price is the special price and
 * oldPrice the regular one.
 */
public class ProductDao extends SugarRecord {
    private String productId;
    private String sku;
    private String name;
    private String description;
    private String type;
    private String imageUrl;
    private long categoryId;
    private double price;
    /**
     * 0 when there is no special price; otherwise it holds the regular price.
     */
    private double oldPrice;
    private String specialFromDate;
    private String specialToDate;
    private int manufacturerId;
    private String manufacturerName;
    private double weight;
    private double act_dimension_width;
    private double act_dimension_height;
    private double act_dimension_depth;
    private int stock_qty;
    /**
     * Per-order cap; 0 or less means no cap in getValidStockQty.
     */
    private int max_sale_qty;
    /**
     * ProductCartDao reads this flag when the capped stock is 0.
     */
    private boolean inStock;
    private int rating_summary;
    private int reviews_count;

    public ProductDao() {
    }

    /**
     * Copies a list row: with a special price above 0, price is the special price and oldPrice
     * the regular one; else price is the regular price and oldPrice 0.
     */
    public static void setProductDaoFromObjRpc(ProductDao productDao, ProductListDao item) {
        productDao.setProductId(item.getProduct_id());
        productDao.setSku(item.getSku());
        productDao.setName(item.getName());
        productDao.setType(item.getType());
        productDao.setImageUrl(item.getImage());
        // Example: special_price 80000 and price 100000 give price 80000 and oldPrice 100000;
        // special_price 0 gives price 100000 and oldPrice 0.
        if (item.getSpecial_price() > 0) {
            productDao.setPrice(item.getSpecial_price());
            productDao.setOldPrice(item.getPrice());
        } else {
            productDao.setPrice(item.getPrice());
            productDao.setOldPrice(0);
        }
        productDao.setSpecialFromDate(item.getSpecial_from_date());
        productDao.setSpecialToDate(item.getSpecial_to_date());
        // Without a manufacturer the two manufacturer fields keep whatever values the record
        // already had.
        if (item.getManufacturer() != null) {
            productDao.setManufacturerId(item.getManufacturer().getId());
            productDao.setManufacturerName(item.getManufacturer().getName());
        }
        // Both stock values are narrowed to int by the casts.
        productDao.setStock_qty((int) item.getStock_qty());
        productDao.setMax_sale_qty((int) item.getMax_sale_qty());
        productDao.setInStock(item.isIs_in_stock());
    }

    /**
     * True while today lies within specialFromDate..specialToDate (a missing bound is open).
     */
    static boolean isWithinDates(String from, String to) {
        // Each bound is compared with today's string by string order on its first 10 characters.
        // The day a bound names therefore still counts as inside. A bound that is null or shorter
        // than 10 characters is ignored.
        String today = Utils.getDateSqlFormat(new Date());
        if (from != null && from.length() >= 10 && today.compareTo(from.substring(0, 10)) < 0) {
            return false;
        }
        // Returns false only when today sorts after the end bound.
        return !(to != null && to.length() >= 10 && today.compareTo(to.substring(0, 10)) > 0);
    }

    public boolean isSpecialPriceValid() {
        return price > 0 && isWithinDates(specialFromDate, specialToDate);
    }

    /**
     * The price while the special price is valid, else the regular price.
     */
    public double getValidPrice() {
        // Within the dates with price positive, this returns price, which is the special price
        // when oldPrice is set. Outside them, oldPrice 100000 and price 80000 give 100000, and
        // oldPrice 0 returns price itself.
        if (isSpecialPriceValid()) {
            return price;
        }
        return oldPrice > 0 ? oldPrice : price;
    }

    /**
     * Stock capped at a positive max_sale_qty, as ProductListDao.getValidStockQty.
     */
    public int getValidStockQty() {
        // Examples: stock 50 with cap 10 gives 10; stock 5 with cap 10 gives 5; cap 0 gives the
        // stock unchanged.
        int ret = stock_qty;
        if (max_sale_qty > 0 && max_sale_qty < stock_qty) {
            ret = max_sale_qty;
        }
        return ret;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(double oldPrice) {
        this.oldPrice = oldPrice;
    }

    public String getSpecialFromDate() {
        return specialFromDate;
    }

    public void setSpecialFromDate(String specialFromDate) {
        this.specialFromDate = specialFromDate;
    }

    public String getSpecialToDate() {
        return specialToDate;
    }

    public void setSpecialToDate(String specialToDate) {
        this.specialToDate = specialToDate;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public void setManufacturerId(int manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getAct_dimension_width() {
        return act_dimension_width;
    }

    public void setAct_dimension_width(double act_dimension_width) {
        this.act_dimension_width = act_dimension_width;
    }

    public double getAct_dimension_height() {
        return act_dimension_height;
    }

    public void setAct_dimension_height(double act_dimension_height) {
        this.act_dimension_height = act_dimension_height;
    }

    public double getAct_dimension_depth() {
        return act_dimension_depth;
    }

    public void setAct_dimension_depth(double act_dimension_depth) {
        this.act_dimension_depth = act_dimension_depth;
    }

    public void setStock_qty(int stock_qty) {
        this.stock_qty = stock_qty;
    }

    public void setMax_sale_qty(int max_sale_qty) {
        this.max_sale_qty = max_sale_qty;
    }

    public boolean isInStock() {
        return inStock;
    }

    public void setInStock(boolean inStock) {
        this.inStock = inStock;
    }

    public int getRating_summary() {
        return rating_summary;
    }

    public void setRating_summary(int rating_summary) {
        this.rating_summary = rating_summary;
    }

    public int getReviews_count() {
        return reviews_count;
    }

    public void setReviews_count(int reviews_count) {
        this.reviews_count = reviews_count;
    }
}
