/*
 * Holds one customer address read from an API payload, with getters and no setters. Every field is
 * an int, boolean or String, so Java serialization covers the whole object.
 */
package com.talrilix.android.daos;

import java.io.Serializable;

public class AddressListDao implements Serializable {
    private int customer_address_id;
    private String created_at;
    private String updated_at;
    /**
     * The billing and shipping default flags are independent, so both, one or neither can be true.
     */
    private boolean is_default_billing;
    private boolean is_default_shipping;
    private String firstname;
    private String lastname;
    private String city;
    private String country_id;
    /**
     * The region name and region_id are kept side by side, and nothing here checks that they
     * agree.
     */
    private String region;
    private int region_id;
    private String street;
    private String telephone;

    public int getCustomer_address_id() {
        return customer_address_id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public boolean isIs_default_billing() {
        return is_default_billing;
    }

    public boolean isIs_default_shipping() {
        return is_default_shipping;
    }

    public String getCity() {
        return city;
    }

    public String getCountry_id() {
        return country_id;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getRegion() {
        return region;
    }

    public int getRegion_id() {
        return region_id;
    }

    public String getStreet() {
        return street;
    }

    public String getTelephone() {
        return telephone;
    }
}
