/*
 * Shows a web page in a WebView and falls back to a bundled asset file when the page fails or is
 * slow. The static launch methods pack the URL, title, asset name and back-navigation flag into
 * intent extras, and onCreate reads them back before building the views and starting the load. On
 * the first page start a loading dialog is shown and a 3000 ms timeout is posted on the handler.
 * Progress reaching 100 cancels the timeout, while an error on the main URL or the timeout firing
 * loads the asset once instead.
 */
package com.lanvefen.dubbing.Main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import lib.common.ui.dialog.LoadingDialog;

import com.lanvefen.dubbing.R;

public class WebActivity extends AppCompatActivity {

    /**
     * Stops the current load and switches to the asset only if progress never reached 100 before
     * the delay ran out.
     */
    private Runnable loadTimeoutTask;
    /**
     * Set on the first onPageStarted so the dialog and timeout are armed once per attempt, and
     * cleared on completion or on a main-URL error.
     */
    private boolean loadingStarted = false;
    /**
     * Once true, later page starts, such as link navigation, no longer show the dialog or arm the
     * timeout.
     */
    private boolean loadFinished = false;
    TextView titleView;
    ImageView backButton;
    /**
     * Starts true and is cleared only by progress reaching 100, which the timeout checks before
     * falling back.
     */
    boolean waitingForLoad = true;
    Handler handler;
    private String webUrl, title, localFileName;
    /**
     * localFileLoaded keeps the asset from loading more than once. goBackEnabled comes from the
     * isGoBack extra, which defaults to false.
     */
    private boolean localFileLoaded, goBackEnabled;
    private WebView webView;

    /**
     * Same as the five-argument overload with back navigation inside the page turned off.
     */
    public static void launch(Activity activity, String url, String title, String localFileName) {
        launch(activity, url, title, localFileName, false);
    }

    public static void launch(Activity activity, String url, String title, String localFileName, boolean isGoBack) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("webUrl", url);
        intent.putExtra("title", title);
        intent.putExtra("localFileName", localFileName);
        intent.putExtra("isGoBack", isGoBack);
        activity.startActivity(intent);
    }

    public WebActivity() {
        // If the page has not finished loading in time, fall back to the local asset file
        this.loadTimeoutTask = new Runnable() {
            public void run() {
                if (WebActivity.this.waitingForLoad) {
                    WebActivity.this.webView.stopLoading();
                    WebActivity.this.loadLocalFile(WebActivity.this.webView);
                }
            }
        };
        // Binds the handler to the looper of the thread that constructs the activity, so the
        // timeout runs on that thread.
        this.handler = new Handler(Looper.myLooper());
    }

    private void loadLocalFile(WebView webView) {
        // Does nothing when no asset name was passed or the asset was already loaded, so the
        // timeout and both error callbacks can all call this freely.
        if (!TextUtils.isEmpty(this.localFileName) && !this.localFileLoaded) {
            webView.loadUrl("file:///android_asset/" + this.localFileName);
            this.localFileLoaded = true;
        }
    }
    protected WebViewClient webViewClient = new WebViewClient() {
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }

        // Every link is loaded in this same WebView, and returning true stops any other handler
        // from taking the navigation.
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            super.shouldOverrideUrlLoading(webView, url);
            webView.loadUrl(url);
            return true;
        }

        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            if (!WebActivity.this.loadingStarted && !WebActivity.this.loadFinished) {
                WebActivity.this.loadingStarted = true;
                LoadingDialog.show(WebActivity.this, "");
                WebActivity.this.handler.postDelayed(WebActivity.this.loadTimeoutTask, 3000);
            }
        }

        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
        }

        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Cancelling the handler means a page with a certificate error is not shown.
            sslErrorHandler.cancel();
        }

        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            LoadingDialog.dismiss();
            // Only a failure of the exact launch URL, compared case-insensitively, triggers the
            // fallback. A failing image or script with a different URL only dismisses the dialog.
            if (!TextUtils.isEmpty(WebActivity.this.webUrl) && WebActivity.this.webUrl.equalsIgnoreCase(failingUrl)) {
                // The timeout is removed first so it cannot fire as well and stop the asset load.
                // Clearing loadingStarted lets the asset's own page start show the dialog again.
                WebActivity.this.loadingStarted = false;
                WebActivity.this.handler.removeCallbacks(WebActivity.this.loadTimeoutTask);
                WebActivity.this.loadLocalFile(webView);
            }
        }

        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            LoadingDialog.dismiss();
            // Same rule as onReceivedError, applied to HTTP error responses, comparing the request
            // URL with the launch URL.
            if (!TextUtils.isEmpty(WebActivity.this.webUrl) && WebActivity.this.webUrl.equalsIgnoreCase(webResourceRequest.getUrl().toString())) {
                WebActivity.this.loadingStarted = false;
                WebActivity.this.handler.removeCallbacks(WebActivity.this.loadTimeoutTask);
                WebActivity.this.loadLocalFile(webView);
            }
        }
    };

    private void initViews() {
        backButton = this.findViewById(R.id.iv_back);
        titleView = this.findViewById(R.id.tv_title);
        this.webView = this.findViewById(R.id.rl_info);
        // onDestroy resets the hardware layer to none.
        this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        titleView.setText(this.title);
        backButton.setOnClickListener(v -> WebActivity.this.finish());
    }

    @SuppressLint({"JavascriptInterface"})
    private void setupWebView() {
        this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.webView.setWebViewClient(this.webViewClient);
        this.webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                // Only full progress counts as done. It marks the load finished, hides the dialog
                // and cancels the pending fallback.
                if (newProgress == 100) {
                    WebActivity.this.waitingForLoad = false;
                    WebActivity.this.loadFinished = true;
                    WebActivity.this.loadingStarted = false;
                    LoadingDialog.dismiss();
                    WebActivity.this.handler.removeCallbacks(WebActivity.this.loadTimeoutTask);
                }
            }
        });
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        // With no URL the asset is loaded directly, and then no main-URL error can occur.
        if (!TextUtils.isEmpty(this.webUrl)) {
            this.webView.loadUrl(this.webUrl);
        } else {
            loadLocalFile(this.webView);
        }
        // Exposes this activity object to page scripts under the name "android".
        this.webView.addJavascriptInterface(this, "android");
    }

    public void onBackPressed() {
        // Walks back through the WebView history only when the launcher asked for it and history
        // exists. Otherwise the activity closes.
        if (!this.webView.canGoBack() || !this.goBackEnabled) {
            super.onBackPressed();
        } else {
            this.webView.goBack();
        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.wm_activity_web);

        // The extras are read before initViews and setupWebView, because both use the title, URL
        // and asset name.
        if (getIntent() != null) {
            this.webUrl = getIntent().getStringExtra("webUrl");
            this.title = getIntent().getStringExtra("title");
            this.localFileName = getIntent().getStringExtra("localFileName");
            this.goBackEnabled = getIntent().getBooleanExtra("isGoBack", false);
        }
        initViews();
        setupWebView();
    }

    protected void onDestroy() {
        // The timeout is removed before the WebView is destroyed, so a late callback cannot call
        // stopLoading or loadUrl on a destroyed view.
        this.handler.removeCallbacks(this.loadTimeoutTask);
        LoadingDialog.dismiss();
        super.onDestroy();
        this.webView.setLayerType(View.LAYER_TYPE_NONE, null);
        this.webView.destroy();
    }

    public void onPause() {
        // Pauses the WebView along with the activity, and onResume resumes it the same way.
        this.webView.onPause();
        super.onPause();
    }

    public void onResume() {
        this.webView.onResume();
        super.onResume();
    }

    protected void onStop() {
        super.onStop();
    }
}
