package com.tordemex.konotor.asynctask.support.bundle;

import android.os.Bundle;

public final class BundleUtil {

    /**
     * A new Bundle holding the one int.
     */
    public static Bundle of(String key, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        return bundle;
    }
}
