/*
 * Exercises MainActivity through the clients it installed on its WebView: load errors and retry,
 * reloads on connectivity changes, JavaScript dialogs, popups, and links with other schemes. Each
 * test starts from a freshly set-up activity and calls the callbacks directly with hand-made
 * requests and results.
 */
package com.example.webviewapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(activity.webView).getWebViewClient();
        chrome = shadowOf(activity.webView).getWebChromeClient();
    }

    /**
     * PageClient reads only the URL and the main-frame flag; the other answers are fixed.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private void failLoad() {
        // A null error is enough, because onReceivedError looks only at the view and the request.
        client.onReceivedError(activity.webView, request("http://localhost:8080/", true), null);
    }

    private void connectivityChanged(boolean connected) {
        // Sets the active network to a Wi-Fi one in the given state, then broadcasts the change
        // and idles the main looper so the receiver runs.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                null, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheConfiguredPage() {
        // Startup loads the configured URL with JavaScript and DOM storage on, installs the
        // download listener and AppBridge, and keeps the error view hidden.
        assertEquals(activity.getString(R$string.web_url), shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(activity.webView).getDownloadListener() instanceof WebDownloadListener);
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("AppBridge") instanceof JsBridge);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.errorView.getVisibility());
    }

    @Test
    public void mainFrameErrorShowsErrorViewAndRetryLoadsAgain() {
        // A sub-resource error leaves the page visible.
        client.onReceivedError(activity.webView, request("http://localhost:8080/a.png", false), null);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        failLoad();
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());

        // Loading about:blank first shows that retry loads the configured URL rather than
        // repeating the last load.
        activity.webView.loadUrl("about:blank");
        activity.findViewById(R$id.retryButton).performClick();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.errorView.getVisibility());
        assertEquals(activity.getString(R$string.web_url), shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void networkBackAfterFailedLoadReloads() {
        failLoad();
        // handleBroadcast sees loadFailed and a connected network, so exactly one reload runs and
        // the page is shown again.
        connectivityChanged(true);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.errorView.getVisibility());

        // the load state is reset: a further change reloads nothing
        connectivityChanged(true);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void connectivityChangeWithNetworkDownReloadsNothing() {
        failLoad();
        // A disconnected network keeps the error view and reloads nothing, even though loadFailed
        // is set.
        connectivityChanged(false);
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());
    }

    private JsResult jsDialog(boolean confirm, List<Boolean> confirmed) {
        // The receiver records each answer that reaches the page.
        JsResult result = new JsResult(r -> confirmed.add(r.getResult()));
        if (confirm) {
            chrome.onJsConfirm(activity.webView, "http://localhost:8080/", "确定吗？", result);
        } else {
            chrome.onJsAlert(activity.webView, "http://localhost:8080/", "提示", result);
        }
        return result;
    }

    @Test
    public void jsDialogsAnswerThePage() {
        List<Boolean> confirmed = new ArrayList<>();
        jsDialog(false, confirmed);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getMessage().toString());
        // OK on an alert reaches the receiver as true.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), confirmed);

        JsResult cancelled = jsDialog(true, confirmed);
        // Cancel on a confirm and a dismissal both cancel the result; the list still holds only
        // the alert's answer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(cancelled).wasCancelled());

        JsResult dismissed = jsDialog(true, confirmed);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(dismissed).wasCancelled());
        assertEquals(List.of(true), confirmed);
    }

    @Test
    public void popupOpensOverThePageAndCloses() {
        // A main-looper Handler gives the message a target, so sendToTarget inside onCreateWindow
        // works.
        Message message = new Handler(Looper.getMainLooper()).obtainMessage();
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        message.obj = transport;
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, message));
        // The transport now holds the popup, which sits in rootLayout over the page.
        assertSame(activity.popupWebView, transport.getWebView());
        assertSame(activity.rootLayout, activity.popupWebView.getParent());

        WebView popup = activity.popupWebView;
        // The popup's own chrome client closes it, which shows that setUpWebView gave the popup
        // one.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertNull(activity.popupWebView);
        assertNull(popup.getParent());
    }

    @Test
    public void otherSchemesOpenTheirAppOrToast() {
        // https stays in the WebView and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:10086", true)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("tel:10086", opened.getDataString());

        // With activity checking on, nothing resolves the custom scheme, so startActivity throws
        // ActivityNotFoundException and the toast appears.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("weixin://dl/x", true)));
        assertEquals(activity.getString(R$string.no_app_to_open), ShadowToast.getTextOfLatestToast());
    }
}
