/*
 * Runs one deferred action chosen by type: 1 shows a toast of the String arg, 2 downloads a
 * DownloadTask inside a DownloadService, and any other type loads the String arg into
 * MainActivity's main WebView. The download resumes from the bytes already in the task's file and
 * writes status and progress into the task's volatile fields, which other threads read. It
 * refreshes the notification whenever the whole percent changes, and at the end asks the service
 * to stop if it is idle.
 */
package com.example.webviewapp;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ActionRunnable implements Runnable {
    public final Context context;
    public final int type;
    public final Object arg;

    public ActionRunnable(Context context, int type, Object arg) {
        this.context = context;
        this.type = type;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // Context and arg are cast by type, so the caller must pair type 2 with a DownloadService
        // and a DownloadTask, type 1 with a String, and any other type with a MainActivity and a
        // String.
        switch (this.type) {
            case 1:
                Toast.makeText(this.context, (String) this.arg, Toast.LENGTH_SHORT).show();
                return;
            case 2:
                download((DownloadService) this.context, (DownloadTask) this.arg);
                return;
            default:
                ((MainActivity) this.context).webView.loadUrl((String) this.arg);
                return;
        }
    }

    private static void download(DownloadService service, DownloadTask task) {
        File file = DownloadService.getApkFile(service, task.id);
        HttpURLConnection conn = null;
        try {
            // The bytes already on disk are the resume point, but only a 206 reply keeps them; any
            // other success restarts at 0, and the stream below then overwrites the file.
            long done = file.length();
            conn = (HttpURLConnection) new URL(task.url).openConnection();
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                done = 0;
            }
            long length = conn.getContentLengthLong();
            // Example: 100000 bytes on disk and a 206 reply of length 200000 give a total of
            // 300000 and a starting progress of 33; an unknown length gives -1, so sizeKnown is
            // false and progress stays 0.
            long total = length < 0 ? -1 : done + length;
            task.sizeKnown = total > 0;
            task.progress = task.sizeKnown ? (int) (done * 100 / total) : 0;
            task.status = "running";
            DownloadService.updateNotification(service, task);
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The chunk just read is dropped, so the file holds only what was fully
                    // written and a resume asks for exactly its length.
                    if (task.stopRequested) {
                        task.status = "paused";
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = task.sizeKnown ? (int) (done * 100 / total) : 0;
                    if (percent != task.progress) {
                        task.progress = percent;
                        DownloadService.updateNotification(service, task);
                    }
                }
            }
            if (!"paused".equals(task.status)) {
                task.status = "done";
            }
        } catch (Exception e) {
            Log.w("DemoApp", "[下载服务] 下载失败: " + task.id, e);
            task.status = "failed";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Runs after success, a pause or a caught failure, so the final status reaches the
        // notification before the service checks whether it can stop.
        DownloadService.updateNotification(service, task);
        service.stopIfIdle();
    }
}
