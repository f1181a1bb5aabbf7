/*
 * Robolectric tests drive WebActivity through its public launch methods, then call the WebView's
 * client and chrome client directly to check the loading dialog, the 3000 ms fallback to a bundled
 * asset page, error handling, back navigation and lifecycle forwarding. Each test first calls
 * open, which starts the screen from a plain caller activity, builds WebActivity from the captured
 * intent and stores the controller, WebView and both clients in fields the test body then uses.
 * The shared static LoadingDialog is dismissed after every test.
 */
package com.lanvefen.dubbing.Main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanvefen.dubbing.R;

import java.lang.reflect.Proxy;
import java.time.Duration;

import lib.common.ui.dialog.LoadingDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String URL = "https://example.com/help";
    /**
     * The URL the asserts expect once the fallback runs for file "help.html": the android_asset
     * prefix followed by the file name.
     */
    private static final String ASSET = "file:///android_asset/help.html";

    /**
     * Each call to open overwrites these four fields, so in a test that opens twice, every later
     * line refers to the second screen.
     */
    private ActivityController<WebActivity> controller;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    /** Opens the screen as another screen does; isGoBack, when given, goes to the five-argument launch. */
    private WebActivity open(String url, String file, boolean... isGoBack) {
        Activity caller = Robolectric.setupActivity(Activity.class);
        if (isGoBack.length == 0) {
            WebActivity.launch(caller, url, "Help", file);
        } else {
            WebActivity.launch(caller, url, "Help", file, isGoBack[0]);
        }
        // Building WebActivity from the intent the caller tried to start checks the extras that
        // launch writes, not just the activity class.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        webView = controller.get().findViewById(R.id.rl_info);
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
        return controller.get();
    }

    @After
    public void closeLoadingDialog() {
        // LoadingDialog keeps its dialog in a static field, so without this a dialog left showing
        // by one test would still be held in the next; dismiss also clears the field.
        LoadingDialog.dismiss();
    }

    @Test
    public void launchShowsTitleAndLoadsUrl() {
        WebActivity screen = open(URL, "help.html");
        assertEquals("Help", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void firstPageStartShowsLoadingDialogUntilProgress100() {
        open(URL, "help.html");
        client.onPageStarted(webView, URL, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Progress 100 closes the dialog, a later page start creates no new dialog, and the 3000
        // ms wait that follows leaves the first URL loaded, so the timeout no longer fires.
        chrome.onProgressChanged(webView, 100);
        assertFalse(dialog.isShowing());
        client.onPageStarted(webView, "https://example.com/next", null);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void slowPageFallsBackToAssetAfter3000ms() {
        open(URL, "help.html");
        client.onPageStarted(webView, URL, null);
        // Boundary check: at 2999 ms the original URL is still the last load; one more
        // millisecond, reaching 3000, loads the asset.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(ASSET, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void failedMainPageFallsBackToAssetOnce() {
        open(URL, "help.html");
        client.onPageStarted(webView, URL, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An error for a subresource closes the dialog but keeps the page; only a failing URL
        // matching the main one, here in upper case, triggers the fallback.
        client.onReceivedError(webView, -2, "failed", "https://example.com/app.js");
        assertFalse(dialog.isShowing());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        client.onReceivedError(webView, -2, "failed", URL.toUpperCase());
        assertEquals(ASSET, shadowOf(webView).getLastLoadedUrl());

        // The asset's start shows the dialog again; the WebView then moves on to another page.
        client.onPageStarted(webView, ASSET, null);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // After one fallback, neither the 3000 ms wait nor a second main-page error loads the
        // asset again, while the error still closes the reshown dialog.
        webView.loadUrl(URL);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        client.onReceivedError(webView, -2, "failed", URL);
        assertFalse(dialog.isShowing());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        // A fresh screen resets the fallback state; the proxy answers every request method with
        // the main page's Uri, so its URL matches and the HTTP error falls back too.
        open(URL, "help.html");
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(URL));
        client.onReceivedHttpError(webView, request, null);
        assertEquals(ASSET, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void withoutUrlTheAssetLoadsAtOnce() {
        // With no URL the asset loads at once; with neither URL nor file nothing loads.
        open(null, "help.html");
        assertEquals(ASSET, shadowOf(webView).getLastLoadedUrl());
        open(null, null);
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksLoadInTheScreenAndSslErrorsCancel() {
        open(URL, "help.html");
        // Returning true means the screen handled the link itself by loading it into the same
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));
        assertEquals("https://example.com/next", shadowOf(webView).getLastLoadedUrl());
        // Shadow.newInstanceOf creates the handler without a constructor, and its shadow records
        // whether cancel was called.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(webView, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void backClosesTheScreenOrStepsBackWhenLaunchedWithIsGoBack() {
        WebActivity screen = open(URL, "help.html");
        // The on-screen back button closes the screen even when the WebView could step back.
        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());

        // With history, the back key closes the screen launched without isGoBack at once; with
        // isGoBack it first steps back to the first page.
        for (boolean isGoBack : new boolean[] {false, true}) {
            screen = isGoBack ? open(URL, "help.html", true) : open(URL, "help.html");
            shadowOf(webView).pushEntryToHistory(URL);
            shadowOf(webView).pushEntryToHistory("https://example.com/next");
            // At most two presses, stopping once the screen finishes: without isGoBack the first
            // press finishes it, giving 0 goBack calls; with isGoBack the first steps back and the
            // second finishes it, giving 1.
            for (int press = 0; press < 2 && !screen.isFinishing(); press++) {
                screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            assertTrue(screen.isFinishing());
            assertEquals(isGoBack ? 1 : 0, shadowOf(webView).getGoBackInvocations());
        }
    }

    @Test
    public void webViewFollowsTheScreenAndExposesItToJavaScript() {
        WebActivity screen = open(URL, "help.html");
        // The screen itself is registered as the JavaScript interface named "android".
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertSame(screen, shadowOf(webView).getJavascriptInterface("android"));
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        assertEquals(View.LAYER_TYPE_HARDWARE, webView.getLayerType());
        client.onPageStarted(webView, URL, null);
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.stop().destroy();
        // Destroy resets the layer type from hardware to none.
        assertEquals(View.LAYER_TYPE_NONE, webView.getLayerType());

        // Closed while the first page loads: the dialog closes, the WebView is destroyed and the timeout never fires.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // Three seconds after destroy the last load is still the first URL, so the timeout armed
        // by the page start never ran.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }
}
