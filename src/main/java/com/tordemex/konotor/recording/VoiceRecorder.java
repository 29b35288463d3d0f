/*
 * Records microphone audio as AAC in an MPEG-4 file and, while doing so, shows a floating,
 * non-modal dialog with elapsed time and a level bar. startRecording names the output file from
 * the user id and start time, starts the MediaRecorder and launches a RecordingTimer thread. That
 * thread polls flags set by the dialog's buttons and touch events and calls finishRecording or
 * cancelRecording; each dismisses the dialog and hands a message to the Handler.Callback given to
 * setCallback. The timer loop runs until the recording flag is cleared by stopRecording or the
 * dialog's cancel listener. stopRecording also rebuilds the recorder so the same object can record
 * again.
 */
package com.tordemex.konotor.recording;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrilix.android.R;
import com.tordemex.konotor.AudioHelper;
import com.tordemex.konotor.asynctask.support.bundle.BundleUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class VoiceRecorder {

	public static final String TAG = VoiceRecorder.class.getName();

	private File outputFile;
	private Context context;
	private long startTime;
	/**
	 * True from a successful startRecording until stopRecording or the dialog's cancel listener
	 * clears it; RecordingTimer loops while it holds.
	 */
	private AtomicBoolean recording = new AtomicBoolean(false);
	private Window window;

	/**
	 * stopTime is written by finishRecording and stopRecording; e.g. a start at 10000 ms and a
	 * stop at 12500 ms give 2500, which getDurationSeconds truncates to 2.
	 */
	public final long getDurationMillis() {
		return stopTime - startTime;
	}

	public final int getDurationSeconds() {
		return (int) (getDurationMillis() / 1000);
	}

	/**
	 * Screen position for the dialog; startRecording sets the window's top offset to anchorY minus
	 * half the display height.
	 */
	private int anchorY;

	MediaRecorder recorder;
	ProgressBar progressBar;
	private ImageView cancelButton;
	private String fileName;
	private String userId;

	private int maxDuration = 300;

	Dialog progressDialog;

	Handler.Callback callback;

	Activity activity;

	long stopTime;

	TelephonyManager telephonyManager;

	private ImageView sendButton;

	TextView timeText;

	/**
	 * Set on ACTION_DOWN of the send button; the timer reads it and calls finishRecording.
	 */
	AtomicBoolean stopRequested = new AtomicBoolean(false);

	/**
	 * Set when a touch lands outside the dialog while no send is pressed; the timer then cancels
	 * the session.
	 */
	AtomicBoolean discardRequested = new AtomicBoolean(false);

	private String conversationId;

	public final String getConversationId() {
		return conversationId;
	}

	public final void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public VoiceRecorder(String userId, Context context, Activity activity) {
		this.setUserId(userId);
		this.context = context;
		this.activity = activity;

		progressDialog = new Dialog(activity);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.voice_feedback);
		progressDialog.setCancelable(false);

		window = progressDialog.getWindow();
		// Not touch-modal and with the dim cleared, so the screen behind keeps receiving touches
		// while the dialog floats over it.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		progressBar = (ProgressBar) progressDialog
				.findViewById(R.id.voice_feedback_progress);

		cancelButton = (ImageView) progressDialog
				.findViewById(R.id.cancel_recording_bt);

		sendButton = (ImageView) progressDialog
				.findViewById(R.id.v_send_bt);

		timeText = (TextView) progressDialog.findViewById(R.id.time_elapsed);

		// Reports -1 under the same key that cancelRecording uses, and also clears recording so
		// the timer loop ends.
		progressDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				recordingActive.set(false);
				recording.set(false);
				Message message = new Message();
				message.setData(BundleUtil.of("kon_m_i_r", -1));
				getCallback().handleMessage(message);
			}
		});

		// Source, format and encoder are set here and again in resetRecorder; the output file is
		// added per session in startRecording, before prepare.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelRecording();
			}
		});

		sendButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					if (!stopRequested.get())
						stopRequested.set(true);

					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:

					if (stopRequested.get())
						stopRequested.set(false);

					discardRequested.set(false);
					break;
				// A gesture the system cancels discards the recording.
				case MotionEvent.ACTION_CANCEL:
					cancelRecording();
					stopRequested.set(false);
					break;
				case MotionEvent.ACTION_OUTSIDE:
					if (!stopRequested.get())
						discardRequested.set(true);
					break;
				}

				// Returning true keeps the whole gesture, up to ACTION_UP, on this button.
				return true;
			}
		});
	}

	public final File startRecording() {

		try {

			startTime = System.currentTimeMillis();
			WindowManager.LayoutParams p = window.getAttributes();

			p.gravity = Gravity.TOP;
			p.x = 0;
			// Example: anchorY 900 with a displayHeight of 1920 gives y = 900 - 960 = -60.
			p.y = anchorY - (Common.displayHeight / 2);
			p.width = Common.displayWidth;

			window.setAttributes(p);

			telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			final long filenameStart = System.currentTimeMillis();
			String idPrefix = IdHelper.getIdPrefix(context);

			// Without a conversation id, one is built from the id prefix and user id and ends in
			// _feedback; later sessions reuse it.
			if (getConversationId() == null) {
				setConversationId(idPrefix
						+ "_" + getUserId() + "_feedback");
			}

			// For example, user u1 starting at 5000 ms gets the file name u1_5000.
			setFileName(getUserId() + "_" + filenameStart);
			outputFile = new AudioHelper(
					context, getConversationId()).getFile(getFileName());

			recorder.setOutputFile(outputFile.getAbsolutePath());

			// MediaRecorder requires prepare after setOutputFile and before start.
			recorder.prepare();
			recorder.start();

			AudioManager audioManager = (AudioManager) activity
					.getSystemService(Context.AUDIO_SERVICE);

			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

			// These flags and the dialog are set only once start has returned without throwing.
			recording.set(true);
			progressDialog.show();
			recordingActive.set(true);
			// Polls on a background thread until isRecording turns false.
			new Thread(new RecordingTimer()).start();
			return outputFile;
		} catch (Exception e) {
			Common.logException(e);
			// A failed prepare or start can leave the MediaRecorder unusable, so it is released
			// and a new one is built.
			recorder.release();
			resetRecorder();
			return null;
		}
	}

	/**
	 * Leaves the MediaRecorder and the recording flag untouched; stopping the recorder is left to
	 * stopRecording.
	 */
	public final void cancelRecording() {
		discardRequested.set(false);
		progressDialog.dismiss();
		recordingActive.set(false);
		Message message = new Message();
		message.setData(BundleUtil.of("kon_m_i_r", -1));
		getCallback().handleMessage(message);
		AudioManager audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(null);
	}

	/**
	 * Reports with an empty Bundle, unlike the -1 sent on cancel, and records stopTime for
	 * getDurationMillis.
	 */
	private void finishRecording() {
		stopTime = System.currentTimeMillis();
		stopRequested.set(false);
		progressDialog.dismiss();
		recordingActive.set(false);
		Message message = new Message();
		message.setData(new Bundle());
		getCallback().handleMessage(message);
		AudioManager audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(null);
	}

	public final boolean isRecording() {
		return recording.get();
	}

	/**
	 * The MediaRecorder is stopped, released and replaced, so this object can record again. stop()
	 * throws if the recorder was never started, and the exception is not caught here; the
	 * recorder is still released and replaced.
	 */
	public final File stopRecording() {
		AudioManager audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(null);

		stopTime = System.currentTimeMillis();
		recording.set(false);
		try {
			recorder.stop();
		} finally {
			recorder.release();
			resetRecorder();
		}
		return outputFile;
	}

	private void resetRecorder() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	}

	public final String getFileName() {
		return fileName;
	}

	private void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public final String getUserId() {
		return userId;
	}

	private void setUserId(String userId) {
		this.userId = userId;
	}

	private Handler.Callback getCallback() {
		return callback;
	}

	public final void setCallback(Handler.Callback callback) {
		this.callback = callback;
	}

	private int getMaxDuration() {
		return maxDuration;
	}

	/**
	 * In seconds; 300 until set.
	 */
	public final void setMaxDuration(int maxDuration) {
		this.maxDuration = maxDuration;
	}

	/**
	 * Static, so all VoiceRecorder instances share it; set when a session starts and cleared by
	 * cancel, finish, the dialog's cancel listener and the timer's exit.
	 */
	static AtomicBoolean recordingActive = new AtomicBoolean(false);

	private static boolean isActive() {
		return recordingActive.get();
	}

	private int getAnchorY() {
		return anchorY;
	}

	public final void setAnchorY(int anchorY) {
		this.anchorY = anchorY;
	}

	final class RecordingTimer implements Runnable {

		@Override
		public void run() {

			// The bar's scale starts at 300 and rises to the largest amplitude seen; readings 200,
			// 800, 500 give scales 300, 800, 800.
			progressBar.setMax(300);

			long startTime = System.currentTimeMillis();
			int currentProgress = 300;

			// An exception in one pass is logged and the loop goes on.
			while (isRecording()) {
				try {
					// A ringing incoming call cancels the session.
					if (telephonyManager != null
							&& telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
						cancelRecording();
					}

					if (stopRequested.get())
						finishRecording();

					if (discardRequested.get())
						cancelRecording();

					// The cast applies before the division. The limit is maxDuration, in seconds.
					int timeElapsed = (int) (System.currentTimeMillis() - startTime) / 1000;
					if (timeElapsed > getMaxDuration())
						cancelRecording();

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Shown as minutes:seconds with no zero padding, so 65 seconds reads
							// 1:5.
							timeText.setText((timeElapsed / 60) + ":"
									+ timeElapsed % 60);
							
						}
					});

					// MediaRecorder reports the peak since the previous call, and zero readings
					// leave the bar unchanged.
					int nextProgress = recorder.getMaxAmplitude();
					if (nextProgress > 0) {
						progressBar.setProgress(nextProgress);
						if (nextProgress > currentProgress) {
							currentProgress = nextProgress;
							progressBar.setMax(currentProgress);
						}
					}
				} catch (Exception e) {
					Common.logException(e);
				}
			}
			// Reached once recording is cleared; the dialog is dismissed here whichever path ended
			// the session.
			progressDialog.dismiss();
			recordingActive.set(false);
		}

	}

	final class AmplitudeMonitor implements Runnable {

		private AmplitudeMonitor() {
		}

		@Override
		public void run() {

			while (isRecording()) {
				int nextProgress = recorder.getMaxAmplitude();

				progressBar.setProgress(nextProgress);
			}

			progressDialog.dismiss();
			recordingActive.set(false);

		}

	}

}
