/*
 * Hosts the app's page in a WebView and links it to native features: the AppBridge interface,
 * handling of links, dialogs and popups, an error view with a reload when connectivity returns,
 * downloads through DownloadManager and DownloadService with APK install, and device info.
 * PageClient sets loadFailed on a main-frame error and shows the error view; retry and
 * handleBroadcast clear it. Notification taps arrive as intents whose extras name a download to
 * install or to resume.
 */
package com.example.webviewapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import download.BroadcastHandler;
import download.DownloadCompleteReceiver;

public class MainActivity extends Activity implements BroadcastHandler {
    public WebView webView;
    public WebView popupWebView;
    public View errorView;
    public ViewGroup rootLayout;
    public final Set<Long> downloadIds = new HashSet<>();
    public JSONObject deviceInfo;
    public volatile boolean oaidWarmedUp = false;
    /**
     * Set only by a main-frame error of the main view; handleBroadcast reloads only while it is
     * true.
     */
    public boolean loadFailed = false;
    /**
     * Written by the MSA listener callback and returned by later fetchOaidFrom calls; it stays
     * empty until the SDK answers.
     */
    public volatile String msaOaid = "";
    /**
     * Set before the SDK is initialised, so InitSdk is invoked at most once, even if that call
     * throws.
     */
    private boolean msaStarted = false;
    public DownloadCompleteReceiver networkReceiver;
    public DownloadCompleteReceiver downloadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R$layout.activity_main);
        rootLayout = findViewById(R$id.rootLayout);
        webView = findViewById(R$id.webView);
        errorView = findViewById(R$id.errorView);
        findViewById(R$id.retryButton).setOnClickListener(new RetryClickListener(this));

        // getDeviceInfo returns this object's current text, so a key added later shows up in later
        // bridge calls.
        deviceInfo = new JSONObject();
        try {
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("androidVersion", Build.VERSION.RELEASE);
            deviceInfo.put("sdkInt", Build.VERSION.SDK_INT);
        } catch (JSONException ignored) {}

        // The bridge is added before the first loadUrl, because a WebView exposes a JavaScript
        // interface only to pages loaded after it was added.
        setUpWebView(webView);
        webView.addJavascriptInterface(new JsBridge(this), "AppBridge");

        // Both receivers call back into this activity; the tests show connectivity changes
        // reaching handleBroadcast, and a finished APK download opening the installer or a failure
        // showing a toast.
        networkReceiver = new DownloadCompleteReceiver(0, this);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                Context.RECEIVER_EXPORTED);
        downloadReceiver = new DownloadCompleteReceiver(1, this);
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_EXPORTED);

        // The fetch runs on its own thread; the tests show it retrying and, once an id turns up,
        // storing it in deviceInfo under "oaid" and pushing it to the page as a javascript: URL.
        new Thread(new OaidFetcher(this, true)).start();
        webView.loadUrl(getString(R$string.web_url));
        // A launch from a notification tap is handled here; later taps arrive through onNewIntent.
        handleNotificationIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest tap.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    private void handleNotificationIntent(Intent intent) {
        // getStringExtra gives null for an absent extra, so a plain launch passes null to both
        // calls.
        DownloadService.installApk(this, intent.getStringExtra("install_download_id"));
        DownloadService.resumeDownload(this, intent.getStringExtra("resume_download_id"));
    }

    @Override
    protected void onDestroy() {
        // Both receivers were registered in onCreate, so both are non-null here; the popup may
        // already have been cleared by onCloseWindow.
        unregisterReceiver(networkReceiver);
        unregisterReceiver(downloadReceiver);
        if (popupWebView != null) {
            popupWebView.destroy();
        }
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Shared by the main view and popups, so both get the same clients and download listener; only
     * the main view gets AppBridge.
     */
    private void setUpWebView(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        view.setWebViewClient(new PageClient());
        view.setWebChromeClient(new ChromeClient());
        view.setDownloadListener(new WebDownloadListener(this));
    }

    /** Shows the page again; the reload or load that follows decides whether it failed. */
    public void resetLoadState() {
        loadFailed = false;
        errorView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /** Connectivity changed: reload once the network is back after a failed load. */
    @Override
    public void handleBroadcast() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Example: after a failed load with a connected network, one reload runs and the load
        // state is reset, so a second broadcast does nothing; with the network down or no failure,
        // nothing happens.
        if (loadFailed && network != null && network.isConnected()) {
            new PageReloadTask(this, 1).run();
        }
    }

    /** A DownloadManager download of an .apk finished: install it. */
    public void installDownloadedApk(String localUri) {
        try {
            // DownloadManager reports a file URI, and getPath drops the scheme to leave the file
            // path; any failure, including a malformed URI, is logged and shown as a toast.
            DownloadService.installApkFile(this, new File(Uri.parse(localUri).getPath()));
        } catch (Exception e) {
            Log.w("DemoApp", "拉起安装失败: " + localUri, e);
            DownloadService.showToast(this, "拉起安装失败，请重试");
        }
    }

    /** Asks one OAID SDK through reflection; "" when it is not in the app or has no id (yet). */
    public String fetchOaidFrom(String source) {
        try {
            Object id;
            // The gms branch reads getId from the advertising id info object, the manufacturer
            // branch creates the platform id provider and calls getOAID, and any other source goes
            // to MSA.
            if ("gms".equals(source)) {
                Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                        .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, this);
                id = info == null ? null : info.getClass().getMethod("getId").invoke(info);
            } else if ("manufacturer".equals(source)) {
                Class<?> provider = Class.forName("com.android.id.impl.IdProviderImpl");
                id = provider.getMethod("getOAID", Context.class)
                        .invoke(provider.getDeclaredConstructor().newInstance(), this);
            } else {
                // MSA answers later, through a listener: the first call starts it, later calls read its answer
                if (!msaStarted) {
                    msaStarted = true;
                    Class<?> listener = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
                    // The proxy implements the listener interface; it reads only onSupport calls
                    // that carry a non-null second argument, takes that argument's getOAID, and
                    // returns null for every call.
                    Object callback = Proxy.newProxyInstance(getClassLoader(), new Class<?>[]{listener},
                            (proxy, method, args) -> {
                                if ("onSupport".equalsIgnoreCase(method.getName()) && args != null
                                        && args.length > 1 && args[1] != null) {
                                    Object oaid = args[1].getClass().getMethod("getOAID").invoke(args[1]);
                                    if (oaid instanceof String) {
                                        msaOaid = (String) oaid;
                                    }
                                }
                                return null;
                            });
                    Class.forName("com.bun.miitmdid.core.MdidSdkHelper")
                            .getMethod("InitSdk", Context.class, boolean.class, listener)
                            .invoke(null, this, true, callback);
                }
                // Returns whatever the callback has stored so far, which may still be empty.
                return msaOaid;
            }
            return id instanceof String ? (String) id : "";
        } catch (Throwable e) {
            return "";
        }
    }

    /** Reads the id from an OpenID content provider; "" when there is none. */
    public String queryOpenIdProvider(String provider) {
        String found = "";
        try {
            Uri uri = Uri.parse(provider);
            // Passes no projection and the package name as the only selection argument, so the
            // provider decides which columns come back.
            Cursor cursor = getContentResolver().query(uri, null, null, new String[]{getPackageName()}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // Known column names are tried in this order and the first non-empty value
                        // wins; otherwise column 0 is used, even when it is empty. Example: a row
                        // (value="abc") gives "abc", and a row (id="", oaid="X") gives "X".
                        for (String col : new String[]{"openid", "oaid", "id", "identifier"}) {
                            int idx = cursor.getColumnIndex(col);
                            if (idx >= 0) {
                                String value = cursor.getString(idx);
                                if (value != null && !value.isEmpty()) {
                                    found = value;
                                    break;
                                }
                            }
                        }
                        if (found.isEmpty() && cursor.getColumnCount() > 0) {
                            String value = cursor.getString(0);
                            if (value != null) {
                                found = value;
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable ignored) {}
        // Any throwable is swallowed, so a failure returns "" unless a value was already found.
        return found;
    }

    /**
     * The WebView waits on result, so each way out of the dialog answers it: OK confirms, and
     * Cancel (confirm dialogs only) or a back dismissal cancels, as the tests check.
     */
    private void showJsDialog(String message, JsResult result, boolean withCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
                .setOnCancelListener(new JsDialogCancelListener(result));
        if (withCancel) {
            builder.setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 1));
        }
        builder.show();
    }

    private final class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Only http and https stay in the WebView; any other scheme goes to an app through
            // ACTION_VIEW, and true is returned even when no app exists, so the WebView never
            // tries to load it.
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                return false;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(MainActivity.this, R$string.no_app_to_open, Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Sub-resource errors and errors inside a popup leave the page showing.
            if (request.isForMainFrame() && view == webView) {
                loadFailed = true;
                webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            showJsDialog(message, result, false);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            showJsDialog(message, result, true);
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The popup gets the same setup as the main view and covers it at full size; handing
            // it to the transport and sending the message makes the WebView load the new window
            // there.
            popupWebView = new WebView(MainActivity.this);
            setUpWebView(popupWebView);
            rootLayout.addView(popupWebView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(popupWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            rootLayout.removeView(window);
            window.destroy();
            // Clearing the field keeps onDestroy from destroying the window a second time.
            popupWebView = null;
        }
    }
}
