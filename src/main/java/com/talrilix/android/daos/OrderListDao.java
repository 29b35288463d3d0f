/*
 * Summary of one order as returned by the API: identifiers, status, amounts, customer contact
 * details and billing and shipping names, exposed through getters only. It extends BaseApiDao, so
 * it also carries the fault fields, and OrderInfoApiDao builds the full order view on top of it.
 */
package com.talrilix.android.daos;

import java.io.Serializable;

/**
 * BaseApiDao is not Serializable, so Java serialization writes only the fields declared here and
 * in subclasses. On reading back, isFault, faultCode and faultMessage come from BaseApiDao's
 * no-arg constructor as false, 0 and null.
 */
public class OrderListDao extends BaseApiDao implements Serializable {
    private int order_id;
    private String increment_id;
    /**
     * Timestamps stay raw strings, and nothing here parses them.
     */
    private String created_at;
    private String updated_at;
    private String status;
    private String shipping_description;
    /**
     * Amounts are doubles read as given; grand_total is not recomputed here from subtotal,
     * shipping_amount and discount_amount.
     */
    private double discount_amount;
    private double grand_total;
    private double shipping_amount;
    private double subtotal;
    private double total_item_count;
    private double weight;
    private String order_currency_code;
    private String customer_email;
    private String customer_firstname;
    private String customer_lastname;
    private String telephone;
    private String customer_gender;
    private String billing_name;
    private String shipping_name;

    public String getIncrement_id() {
        return increment_id;
    }

    public String getStatus() {
        return status;
    }

    public String getShipping_description() {
        return shipping_description;
    }

    public double getDiscount_amount() {
        return discount_amount;
    }

    public double getGrand_total() {
        return grand_total;
    }

    public double getShipping_amount() {
        return shipping_amount;
    }

    public double getSubtotal() {
        return subtotal;
    }

    public double getTotal_item_count() {
        return total_item_count;
    }

    public double getWeight() {
        return weight;
    }

    public String getOrder_currency_code() {
        return order_currency_code;
    }

    public String getCustomer_email() {
        return customer_email;
    }

    public String getCustomer_firstname() {
        return customer_firstname;
    }

    public String getCustomer_lastname() {
        return customer_lastname;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getCustomer_gender() {
        return customer_gender;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public String getBilling_name() {
        return billing_name;
    }

    public String getShipping_name() {
        return shipping_name;
    }

    public int getOrder_id() {
        return order_id;
    }
}
