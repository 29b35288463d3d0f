/*
 * Holds the full detail of one order. It extends the summary fields of OrderListDao, and through
 * it the BaseApiDao fault fields, and adds the quote id, payment method, shipping and billing
 * addresses and line items. The nested types are non-static inner classes, so code other than
 * deserialization needs an instance of the outer class to create one, as in order.new
 * OrderItemDao().
 */
package com.talrilix.android.daos;

import java.util.List;

public class OrderInfoApiDao extends  OrderListDao {
    private int quote_id;
    private OrderPaymentDao payment;
    private AddressListDao shipping_address;
    private AddressListDao billing_address;
    private List<OrderItemDao> items;

    public int getQuote_id() {
        return quote_id;
    }

    public OrderPaymentDao getPayment() {
        return payment;
    }

    public AddressListDao getShipping_address() {
        return shipping_address;
    }

    public AddressListDao getBilling_address() {
        return billing_address;
    }

    public List<OrderItemDao> getItems() {
        return items;
    }

    public class OrderPaymentDao {
        private String method;

        public String getMethod() {
            return method;
        }
    }

    /**
     * One ordered line: price, qty_ordered and row_total are each read as given, and this class
     * derives none of them from the others.
     */
    public class OrderItemDao {
        private ParentDao parent;
        private int product_id;
        private String name;
        private String sku;
        private String product_type;
        private double price;
        private double qty_ordered;
        private String image;
        private double row_total;

        public ParentDao getParent() {
            return parent;
        }

        public String getProduct_type() {
            return product_type;
        }

        public String getImage() {
            return image;
        }

        /**
         * This is the only setter in these order types; it lets a caller replace the image value
         * after parsing.
         */
        public void setImage(String image) {
            this.image = image;
        }

        public double getRow_total() {
            return row_total;
        }

        public double getQty_ordered() {
            return qty_ordered;
        }

        public int getProduct_id() {
            return product_id;
        }

        public String getName() {
            return name;
        }

        public String getSku() {
            return sku;
        }

        public double getPrice() {
            return price;
        }
    }
}
