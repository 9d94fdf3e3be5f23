package com.example.webviewapp;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

public final class WebDownloadListener implements DownloadListener {
    public final MainActivity activity;

    public WebDownloadListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        MainActivity mainActivity = this.activity;
        if (downloadUrl == null || downloadUrl.startsWith("blob:") || downloadUrl.startsWith("data:")) {
            Toast.makeText(mainActivity, R$string.download_unsupported, Toast.LENGTH_SHORT).show();
        } else {
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                request.setMimeType(mimeType);
                String fileName = URLUtil.guessFileName(downloadUrl, contentDisposition, mimeType);
                request.setTitle(fileName);
                request.setDescription(mainActivity.getString(R$string.app_name));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalFilesDir(mainActivity, Environment.DIRECTORY_DOWNLOADS + "/apk_install_cache", fileName);
                String cookie = CookieManager.getInstance().getCookie(downloadUrl);
                if (cookie != null) {
                    request.addRequestHeader("Cookie", cookie);
                }
                if (userAgent != null) {
                    request.addRequestHeader("User-Agent", userAgent);
                }
                String url = mainActivity.popupWebView != null ? mainActivity.popupWebView.getUrl() : mainActivity.webView.getUrl();
                if (url != null) {
                    request.addRequestHeader("Referer", url);
                }
                DownloadManager downloadManager = (DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                mainActivity.downloadIds.add(downloadManager.enqueue(request));
                Toast.makeText(mainActivity, R$string.downloading, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                try {
                    mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                } catch (Exception ignored) {
                    Toast.makeText(mainActivity, R$string.download_unsupported, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
