/*
 * Static helpers used across the app. They read store values from resources and keep a private
 * SharedPreferences store, "talrilix_pref", that holds the login id, the cart id and other keys.
 * They also format prices and dates, and offer small UI and parsing helpers. The login id is read
 * with getPrefInt, so a missing key counts as 0. deleteAllPref wipes it together with every other
 * key.
 */
package com.talrilix.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrilix.android.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Utils {

    private static final String PREF_NAME = "talrilix_pref";

    public static int getStoreId(Context context) {
        return context.getResources().getInteger(R.integer.store_id);
    }

    public static String getStoreCode(Context context) {
        return context.getString(R.string.store_code);
    }

    /**
     * The shop's base address, ending in a slash.
     */
    public static String getShopUrl(Context context) {
        return context.getString(R.string.shop_base_url);
    }

    public static int getLoggedInId(Context context) {
        return getPrefInt(context, "my_cust_id");
    }

    public static boolean isLoggedIn(Context context) {
        // Any positive saved id counts as logged in. A fresh install or cleared prefs reads 0 and
        // so is logged out.
        return getLoggedInId(context) > 0;
    }

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Integers and booleans keep their types. Every other value, longs and doubles included, is
     * stored as its toString text and must be read back with getPrefString.
     */
    public static void saveToPref(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPref(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply changes the in-memory values at once and writes to disk in the background, so a
        // read right after this call already sees the value.
        editor.apply();
    }

    public static int getPrefInt(Context context, String key) {
        return getPref(context).getInt(key, 0);
    }

    public static String getPrefString(Context context, String key) {
        return getPref(context).getString(key, null);
    }

    public static void deleteAllPref(Context context) {
        // Clears every key in this store, the login id and cart_id included, which also logs the
        // user out.
        getPref(context).edit().clear().apply();
    }

    /**
     * Whole rupiah with dots for thousands: "84300.0" gives "84.300".
     */
    public static String getFormattedNumber(String number) {
        // Text that is not a number throws NumberFormatException, and null throws
        // NullPointerException.
        return getFormattedNumber(Double.parseDouble(number));
    }

    public static String getFormattedNumber(double number) {
        // US symbols keep the digits ASCII; the separators are then swapped to dots for thousands.
        // The pattern drops decimals and rounds half to even, so 1234567.5 gives "1.234.568" and
        // 2500.5 gives "2.500".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        return new DecimalFormat("#,##0", symbols).format(number);
    }

    /**
     * The whole percent that price is below oldPrice: 80000 against 100000 gives "20".
     */
    public static String getDiscPercent(double price, double oldPrice) {
        // Math.round rounds half up. A price above oldPrice gives a negative value: 110000 against
        // 100000 gives "-10".
        return "" + Math.round((oldPrice - price) / oldPrice * 100);
    }

    public static String getDateSqlFormat(Date date) {
        // A new formatter is made on each call, so no SimpleDateFormat is shared between threads.
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String implodeArray(List<String> list, String glue) {
        // The glue goes only between items: ["a","b"] with ", " gives "a, b", and an empty list
        // gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(glue);
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    public static void logoutDialog(Context context, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        new AlertDialog.Builder(context)
                .setTitle("Logout")
                .setMessage("Apakah Anda yakin ingin keluar?")
                .setPositiveButton("Ya", yes)
                .setNegativeButton("Tidak", no)
                .show();
    }

    /**
     * An XML-RPC array turned into typed objects by a Gson round trip; a fault struct or null
     * gives an empty list.
     */
    public static <T> List<T> parseListFromObj(Object obj, TypeToken<List<T>> type) {
        if (obj == null || obj instanceof Map) {
            return new ArrayList<T>();
        }
        // Gson writes the XML-RPC arrays and structs out as JSON and reads them back as the
        // requested type, so struct keys map onto the field names of T.
        Gson gson = new Gson();
        List<T> list = gson.fromJson(gson.toJson(obj), type.getType());
        // fromJson returns null for JSON null, and that also becomes an empty list.
        return list == null ? new ArrayList<T>() : list;
    }
}
