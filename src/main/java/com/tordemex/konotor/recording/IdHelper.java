/*
 * Returns one id per install. It is made on the first call and kept in the private "konotor" prefs
 * for every later call.
 */
package com.tordemex.konotor.recording;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id for this install: made on the first call and kept in SharedPreferences ("konotor").
 */
public final class IdHelper {

    private static final String PREFS_NAME = "konotor";
    private static final String KEY_ID_PREFIX = "id_prefix";

    /**
     * synchronized, so two first calls at the same time cannot make and save two different ids.
     */
    public static synchronized String getIdPrefix(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String idPrefix = prefs.getString(KEY_ID_PREFIX, null);
        if (idPrefix == null) {
            // A random UUID with its dashes removed: 32 hex characters.
            idPrefix = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ID_PREFIX, idPrefix).apply();
        }
        return idPrefix;
    }
}
