package com.tordemex.konotor.access;

/**
 * The app's resource ids that the recorder uses (R is generated for com.talrilix.android).
 */
public final class K {

    public static final class layout {
        public static final int voice_feedback = com.talrilix.android.R.layout.voice_feedback;
    }

    public static final class id {
        public static final int voice_feedback_progress = com.talrilix.android.R.id.voice_feedback_progress;
        public static final int cancel_recording_bt = com.talrilix.android.R.id.cancel_recording_bt;
        public static final int v_send_bt = com.talrilix.android.R.id.v_send_bt;
        public static final int time_elapsed = com.talrilix.android.R.id.time_elapsed;
    }
}
