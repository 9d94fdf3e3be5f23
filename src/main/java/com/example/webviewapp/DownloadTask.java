/*
 * Mutable state of one download, shared through DownloadService.downloads by the bridge, the
 * worker and the notification.
 */
package com.example.webviewapp;

public final class DownloadTask {
    public String id;
    public String url;
    public String title;
    public volatile String status;
    public volatile int progress;
    public volatile boolean sizeKnown;
    public volatile boolean queued;
    public volatile boolean stopRequested;
    public int notificationId;
}
