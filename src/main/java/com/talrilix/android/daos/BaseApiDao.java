/*
 * Base for API response types: each subclass inherits these fault fields alongside its own
 * payload.
 */
package com.talrilix.android.daos;

import com.google.gson.Gson;

public class BaseApiDao {
    private boolean isFault;

    private int faultCode;

    private String faultMessage;

    /**
     * Converts through a JSON round trip with a default Gson, so source keys must equal toClazz
     * field names. For example, a map key "sku" fills field sku, and fields with no matching key
     * are not set.
     */
    public static <T> T parseFromObj (Object srcObj, Class<T> toClazz) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(srcObj);
        return gson.fromJson(jsonString, toClazz);
    }

    public boolean isFault() {
        return isFault;
    }

    public int getFaultCode() {
        return faultCode;
    }

    public String getFaultMessage() {
        return faultMessage;
    }
}
