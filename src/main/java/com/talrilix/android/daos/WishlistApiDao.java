/*
 * A customer's wishlist response: the customer id and a list of products. Each product carries its
 * wishlist entry id, price, stock limits, parent and one set of image paths. The nested classes
 * are non-static inner classes, so creating one other than by deserialization needs a
 * WishlistApiDao instance.
 */
package com.talrilix.android.daos;

import java.util.List;

public class WishlistApiDao extends BaseApiDao {
    private int customer_id;
    private List<ProductDao> products;

    public int getCustomer_id() {
        return customer_id;
    }

    public List<ProductDao> getProducts() {
        return products;
    }

    public class ProductDao {
        private int wishlist_id;
        private String id;
        private String sku;
        private String name;
        private double price;
        private double stock_qty;
        private double max_sale_qty;
        private double min_sale_qty;
        private ParentDao parent;
        /**
         * Despite its plural name, this field holds a single ImageDao object, not a list.
         */
        private ImageDao images;

        public ParentDao getParent() {
            return parent;
        }

        public int getWishlist_id() {
            return wishlist_id;
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }

        public String getSku() {
            return sku;
        }

        public double getPrice() {
            return price;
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

        public ImageDao getImages() {
            return images;
        }
    }

    /**
     * This is WishlistApiDao.ImageDao, a different type from SlideshowApiDao.ImageDao with the
     * same simple name. It holds three image strings: image, small_image and thumbnail.
     */
    public class ImageDao {

        private String image;

        private String small_image;

        private String thumbnail;

        public String getImage() {
            return image;
        }

        public String getSmall_image() {
            return small_image;
        }

        public String getThumbnail() {
            return thumbnail;
        }
    }
}
