package com.example.webviewapp;

import android.view.View;

public final class RetryClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public RetryClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.errorView.setVisibility(View.GONE);
        this.activity.webView.setVisibility(View.VISIBLE);
        this.activity.webView.loadUrl(this.activity.getString(R$string.web_url));
    }
}
