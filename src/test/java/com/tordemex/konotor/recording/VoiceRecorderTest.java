/*
 * Checks VoiceRecorder under Robolectric. Starting a recording creates a file inside a
 * per-conversation folder under the app's files directory, and stopping returns that same file and
 * reports the duration. Cancelling and pressing the dialog's send button each send the callback
 * one message, told apart by their bundles. The callback may run off the test thread, so messages
 * are collected in a thread-safe list and the send test polls for them.
 */
package com.tordemex.konotor.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.talrilix.android.R;
import com.tordemex.konotor.AudioHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric's MediaRecorder shadow stands in for the microphone. The recorder's dialog
 * needs an Activity; its timer thread reads the call state, which needs READ_PHONE_STATE.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {

    private static final String USER_ID = "42";

    private Activity activity;
    private VoiceRecorder recorder;
    /**
     * The timer thread may add messages while the test thread reads them, which a
     * CopyOnWriteArrayList allows.
     */
    private final List<Message> messages = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recorder = new VoiceRecorder(USER_ID, activity, activity);
        // Returning true marks each message as handled; the test only records it.
        recorder.setCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                messages.add(msg);
                return true;
            }
        });
        recorder.setAnchorY(200);
    }

    @After
    public void stopTimer() {
        // the timer thread runs until the recording flag is cleared
        if (recorder.isRecording()) {
            recorder.stopRecording();
        }
    }

    @Test
    public void startAndStopGiveTheConversationsFile() throws Exception {
        File started = recorder.startRecording();

        // The conversation id joins the app's id prefix, the user id and _feedback. The file must
        // sit in a folder of that name under getFilesDir().
        String conversationId = IdHelper.getIdPrefix(activity) + "_" + USER_ID + "_feedback";
        assertEquals(conversationId, recorder.getConversationId());
        assertEquals(new AudioHelper(activity, conversationId).getFile(recorder.getFileName()), started);
        assertEquals(new File(activity.getFilesDir(), conversationId), started.getParentFile());
        // startRecording has created that folder on disk.
        assertTrue(started.getParentFile().isDirectory());
        assertTrue(recorder.isRecording());

        // Sleeping over a second makes the duration check meaningful: at least 1100 ms must be
        // reported.
        Thread.sleep(1100);
        assertSame(started, recorder.stopRecording());
        assertFalse(recorder.isRecording());
        assertTrue(recorder.getDurationMillis() >= 1100);
        // A normal stop sends nothing to the callback.
        assertTrue(messages.isEmpty());
    }

    @Test
    public void cancelHandsTheCallbackMinusOne() {
        assertNotNull(recorder.startRecording());

        recorder.cancelRecording();

        assertEquals(1, messages.size());
        // The default of 0 makes a missing key fail the check instead of passing it.
        assertEquals(-1, messages.get(0).getData().getInt("kon_m_i_r", 0));
    }

    @Test
    public void sendButtonHandsTheCallbackAnEmptyBundle() throws Exception {
        assertNotNull(recorder.startRecording());

        // Only ACTION_DOWN is sent, and the press is acted on without a matching ACTION_UP.
        recorder.progressDialog.findViewById(R.id.v_send_bt).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // the timer thread acts on the press
        for (int i = 0; i < 50 && messages.isEmpty(); i++) {
            Thread.sleep(100);
        }

        assertEquals(1, messages.size());
        // An empty bundle marks a send, where a cancel carries -1.
        assertTrue(messages.get(0).getData().isEmpty());
    }
}
