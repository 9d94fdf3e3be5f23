/*
 * Gives the page device info and download control. startDownload registers a new task in
 * DownloadService's shared map and then starts the service. pauseDownload only flags the task for
 * the running worker, while resume and install go straight to DownloadService.
 */
package com.example.webviewapp;

import android.content.Intent;
import android.webkit.JavascriptInterface;

/** The page's native calls, under the name AppBridge. */
public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        return this.activity.deviceInfo.toString();
    }

    @JavascriptInterface
    public void startDownload(String id, String url, String title) {
        DownloadTask task = new DownloadTask();
        task.id = id;
        task.url = url;
        task.title = title;
        task.status = "pending";
        task.notificationId = DownloadService.notificationIds.incrementAndGet();
        // Deleting the old file makes a fresh start begin at byte 0, because the worker resumes
        // from the file's length.
        DownloadService.getApkFile(this.activity, id).delete();
        DownloadService.downloads.put(id, task);
        Intent intent = new Intent(this.activity, DownloadService.class);
        intent.setAction("com.example.webviewapp.download.START");
        intent.putExtra("download_id", id);
        this.activity.startForegroundService(intent);
    }

    @JavascriptInterface
    public void pauseDownload(String id) {
        DownloadTask task = DownloadService.downloads.get(id);
        if (task != null) {
            // An unknown id is ignored; the worker stops at its next read and marks the task
            // paused.
            task.stopRequested = true;
        }
    }

    @JavascriptInterface
    public void resumeDownload(String id) {
        DownloadService.resumeDownload(this.activity, id);
    }

    @JavascriptInterface
    public void installApk(String id) {
        DownloadService.installApk(this.activity, id);
    }
}
