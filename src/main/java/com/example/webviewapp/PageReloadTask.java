package com.example.webviewapp;

import android.webkit.WebView;

public final class PageReloadTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public PageReloadTask(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.resetLoadState();
                WebView webView = this.activity.webView;
                if (webView != null) {
                    webView.reload();
                    return;
                }
                return;
            default:
                this.activity.runOnUiThread(new PageReloadTask(this.activity, 0));
                return;
        }
    }
}
