/*
 * Shows one content page fetched from the backend inside a WebView. Callers launch it with
 * startThisActivity, passing a title and a page type. onCreate reads both extras, wires the views
 * and an ApiHelper, and then requests the page through XML-RPC. apiCallback drives MyProgressView:
 * a spinner while loading, a retryable error on a fault or failure, and on success the returned
 * HTML goes into the WebView. MyWebChromeClient then mirrors the page's render progress on a
 * separate ProgressBar.
 */
package com.talrilix.android;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.views.MyProgressView;

import java.util.HashMap;

public class PageActivity extends BaseActivity {

    /**
     * Intent extra keys shared by startThisActivity and onCreate; an Intent built elsewhere must
     * use these same keys.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TYPE = "type";
    private String pageType;
    private WebView webView;
    private ApiHelper apiHelper;
    private ProgressBar pb;
    private MyProgressView myProgressView;

    /**
     * The type becomes the suffix of the remote method name, so type "about" requests
     * "customapi_pages.about".
     */
    public static void startThisActivity(Context ctx, String title, String type) {
        Intent intent = new Intent(ctx, PageActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TYPE, type);
        ctx.startActivity(intent);
    }

    /**
     * Used both for the first load and for the retry button, so a retry repeats exactly the same
     * request.
     */
    private void callPageApi() {
        apiHelper.call(new MageXmlRpc("customapi_pages." + pageType));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // The title is optional; without it the activity keeps its default title.
        if (title != null)
            setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pageType = getIntent().getStringExtra(EXTRA_TYPE);
        webView = (WebView)findViewById(R.id.webview);
        pb = (ProgressBar)findViewById(R.id.progressbar);
        myProgressView = (MyProgressView)findViewById(R.id.view_progress);
        apiHelper = new ApiHelper(this, apiCallback);

        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are enabled so scripts and web storage in the returned HTML
        // can run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new MyWebChromeClient());
        // Setting a WebViewClient makes the WebView load followed links itself instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        // Runs last because onPreCall touches myProgressView, which must already be assigned.
        callPageApi();
    }

    private ApiHelper.OnApiCallback apiCallback = new ApiHelper.OnApiCallback() {
        @Override
        public void onPreCall() {
            myProgressView.startProgress();
            // The retry listener is set again before each call; tapping it calls callPageApi,
            // which fires onPreCall once more.
            myProgressView.setRetryClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callPageApi();
                }
            });
        }

        @Override
        public void onSuccess(Object[] result) {
            // A HashMap result is read as a fault and its "faultMessage" entry is shown; any other
            // value is cast to String and treated as page HTML.
            if (result[0] instanceof HashMap) {
                HashMap<String, Object> errorMap = (HashMap<String, Object>) result[0];
                myProgressView.stopAndError(errorMap.get("faultMessage").toString(), true);
            } else {
                String content = (String)result[0];
                // The fixed base URL lets relative links and resources in the HTML resolve; the
                // history URL is empty.
                webView.loadDataWithBaseURL("http://shop.example", content, "text/html", "UTF-8", "");
                myProgressView.stopAndGone();

            }
        }

        @Override
        public void onError(String errorMessage) {
            myProgressView.stopAndError(errorMessage, true);


        }
    };

    /**
     * Loads every requested URL in this same WebView and returns true to mark it handled; an SSL
     * error cancels that load instead of proceeding.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Shows the bar again when a new load starts after an earlier load hid it. For
            // example, progress 30 shows the bar at 30, and progress 100 sets it to 100 and hides
            // it.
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
