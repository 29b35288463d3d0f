package com.talrilix.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Loads a URL in a WebView under a toolbar with the title and a progress bar. The payment page
 * (isPayment) is left towards MainActivity, not back to the finished checkout.
 */
public class WebActivity extends BaseActivity {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_IS_PAYMENT = "is_payment";
    private WebView webView;
    private ProgressBar pb;
    private boolean isPayment;

    public static void startThisActivity(Context ctx, String title, String url, boolean isPayment) {
        Intent intent = new Intent(ctx, WebActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_IS_PAYMENT, isPayment);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle(getIntent().getStringExtra(EXTRA_TITLE));
        isPayment = getIntent().getBooleanExtra(EXTRA_IS_PAYMENT, false);
        webView = (WebView) findViewById(R.id.webview);
        pb = (ProgressBar) findViewById(R.id.progressbar);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new MyWebChromeClient());
        // Links open inside this WebView rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    /**
     * After payment, MainActivity is brought back to the top; CLEAR_TOP closes the checkout
     * screens above it and SINGLE_TOP keeps the existing instance.
     */
    private void leave() {
        if (isPayment) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            leave();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Shown while a page loads, hidden when it is done.
            if (progress < 100 && pb.getVisibility() == ProgressBar.GONE) {
                pb.setVisibility(ProgressBar.VISIBLE);
            }

            pb.setProgress(progress);
            if (progress == 100) {
                pb.setVisibility(ProgressBar.GONE);
            }
        }
    }
}
