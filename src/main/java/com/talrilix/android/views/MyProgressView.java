/*
 * Stacks a spinner, a message and a retry button vertically and centred, then switches among them.
 * startProgress shows only the spinner. stopAndError shows the message and, when asked, the
 * button. stopAndGone hides the whole view. The retry action is attached separately through
 * setRetryClickListener and stays set across state changes.
 */
package com.talrilix.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The loading and error states of a screen: a spinner, or a message with an optional retry
 * button.
 */
public class MyProgressView extends LinearLayout {

    private ProgressBar progressBar;
    private TextView tvMessage;
    private Button btnRetry;

    public MyProgressView(Context context) {
        this(context, null);
    }

    public MyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        tvMessage = new TextView(context);
        tvMessage.setGravity(Gravity.CENTER);
        btnRetry = new Button(context);
        btnRetry.setText("Coba Lagi");
        // The add order fixes the children at index 0, 1 and 2, so the retry button is child 2.
        addView(progressBar);
        addView(tvMessage);
        addView(btnRetry);
        // Until a state method is called, only the spinner shows.
        tvMessage.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
    }

    public void startProgress() {
        setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        tvMessage.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
    }

    public void stopAndGone() {
        // Only the outer view is hidden. The children keep their visibility until the next
        // startProgress or stopAndError resets them.
        setVisibility(View.GONE);
    }

    public void stopAndError(String message, boolean showRetry) {
        setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.setText(message);
        // The message shows even when the retry button stays hidden.
        btnRetry.setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }

    public void setRetryClickListener(View.OnClickListener listener) {
        btnRetry.setOnClickListener(listener);
    }
}
