/*
 * Persisted cart line holding product data copied when it is added, plus the chosen quantity.
 * setFromProductDao fills it from a local product and turns that product's price/oldPrice pair
 * back into a regular and a special price. updateFromProductListDao refreshes it from a list row
 * whose prices are already in that form. Quantity and the parent fields are set separately through
 * setters.
 */
package com.talrilix.android.models;

import com.orm.SugarRecord;
import com.talrilix.android.daos.ProductListDao;

/**
 * A row of the local cart. price is the regular price; specialPrice applies within its dates.
 */
public class ProductCartDao extends SugarRecord {
    private String productId;
    private String sku;
    private String name;
    private String imageUrl;
    private int quantity;
    private int maxQty;
    private double price;
    private double specialPrice;
    private String specialFromDate;
    private String specialToDate;
    private String parentId;
    private String parentSku;
    private String parentName;

    public ProductCartDao() {
    }

    /**
     * The special price while it is valid, else the price.
     */
    public double getValidPrice() {
        // Example: price 100000 with specialPrice 80000 returns 80000 within the dates and 100000
        // once they have passed.
        if (specialPrice > 0 && ProductDao.isWithinDates(specialFromDate, specialToDate)) {
            return specialPrice;
        }
        return price;
    }

    public void setFromProductDao(ProductDao product) {
        productId = product.getProductId();
        sku = product.getSku();
        name = product.getName();
        imageUrl = product.getImageUrl();
        // A positive oldPrice marks a discount: oldPrice 100000 and price 80000 become price
        // 100000 and specialPrice 80000.
        if (product.getOldPrice() > 0) {
            price = product.getOldPrice();
            specialPrice = product.getPrice();
        } else {
            price = product.getPrice();
            specialPrice = 0;
        }
        specialFromDate = product.getSpecialFromDate();
        specialToDate = product.getSpecialToDate();
        maxQty = product.getValidStockQty();
        // When the capped stock is 0 but the product is flagged in stock, the cap falls back to 30
        // so the spinner still offers choices.
        if (maxQty == 0 && product.isInStock()) {
            maxQty = 30;
        }
    }

    public void updateFromProductListDao(ProductListDao item) {
        name = item.getName();
        sku = item.getSku();
        imageUrl = item.getImage();
        price = item.getPrice();
        specialPrice = item.getSpecial_price();
        specialFromDate = item.getSpecial_from_date();
        specialToDate = item.getSpecial_to_date();
        // There is no in-stock fallback here, so a 0 stock leaves maxQty 0 and the cart shows the
        // row as unavailable.
        maxQty = item.getValidStockQty();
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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getMaxQty() {
        return maxQty;
    }

    public void setMaxQty(int maxQty) {
        this.maxQty = maxQty;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setParentSku(String parentSku) {
        this.parentSku = parentSku;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }
}
