package com.tordemex.konotor.recording;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * displayWidth and displayHeight are the display's size in pixels, read once when this class is
 * first loaded (the first VoiceRecorder.startRecording); nobody needs to set them. They keep the
 * orientation of that moment.
 */
public final class Common {

    private static final String TAG = "Konotor";

    private static final DisplayMetrics METRICS = Resources.getSystem().getDisplayMetrics();

    public static int displayWidth = METRICS.widthPixels;

    public static int displayHeight = METRICS.heightPixels;

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
