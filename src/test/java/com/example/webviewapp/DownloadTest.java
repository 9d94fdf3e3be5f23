/*
 * Runs downloads end to end against a local HTTP server, covering the bridge's startDownload, the
 * service intent it sends, the worker on the service's executor, notifications and their tap
 * intents, and the DownloadManager path of the WebView's download listener. The server's gate
 * holds a whole-file response halfway, so a test can pause a download at a known byte count and
 * then resume it with a Range request.
 */
package com.example.webviewapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Filled with seeded random bytes before each test, so the served file and the expected bytes
     * always match.
     */
    static final byte[] DATA = new byte[300_000];
    static final int HALF = 100_000;
    static final String APK = "application/vnd.android.package-archive";
    /**
     * Holds a whole-file response after HALF bytes until it is opened; each test gets a fresh
     * latch.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Records the Range header of each request, or "null" when it is absent; server threads write
     * to it.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void start() throws Exception {
        // FileProvider keeps the roots of its first call, and each test has other files dirs
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        new Random(7).nextBytes(DATA);
        // serves DATA, honouring Range; a whole-file answer waits at HALF until the gate opens
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Example: "bytes=100000-" keeps only its digits, so from is 100000 and the reply is a
            // 206 of 200000 bytes; without the header the reply is a 200 of 300000 bytes.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only a response that starts at 0 stops at HALF and waits; the ignored exception
                // covers a client that has gone away.
                if (from == 0) {
                    out.write(DATA, 0, HALF);
                    out.flush();
                    gate.await();
                    from = HALF;
                }
                out.write(DATA, from, DATA.length - from);
            } catch (Exception ignored) {
            }
        });
        server.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("AppBridge");
    }

    @After
    public void stop() {
        // Opening the gate frees any handler that is still waiting before the server stops.
        gate.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the service with the intent that the app sent. */
    private DownloadService startService(String id) {
        // Takes the intent that startForegroundService sent, checks its id, and runs the service's
        // onStartCommand with it.
        Intent sent = shadowOf(activity).getNextStartedService();
        assertEquals(id, sent.getStringExtra("download_id"));
        return Robolectric.buildService(DownloadService.class, sent).create().startCommand(0, 1).get();
    }

    private DownloadTask finish(DownloadService service, String id) throws InterruptedException {
        // Shutting the executor down and waiting for it means every queued download run has ended;
        // the task is then read from the static map.
        service.executor.shutdown();
        assertTrue(service.executor.awaitTermination(10, TimeUnit.SECONDS));
        return DownloadService.downloads.get(id);
    }

    private Intent notificationTap(DownloadTask task) {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // The notification's content PendingIntent holds the intent that a tap would send.
        return shadowOf(shadowOf(nm).getNotification(task.notificationId).contentIntent).getSavedIntent();
    }

    private byte[] apk(String id) throws Exception {
        return Files.readAllBytes(DownloadService.getApkFile(activity, id).toPath());
    }

    @Test
    public void bridgeDownloadEndsDoneWithInstallNotification() throws Exception {
        // The gate opens first, so the whole file streams without a pause.
        gate.countDown();
        bridge.startDownload("g1", url("/game.apk"), "游戏");
        DownloadTask task = finish(startService("g1"), "g1");
        assertEquals("done", task.status);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(shadowOf(nm).getNotification(task.notificationId).getChannelId()));
        assertArrayEquals(DATA, apk("g1"));
        assertEquals(100, task.progress);
        assertEquals("g1", notificationTap(task).getStringExtra("install_download_id"));
    }

    @Test
    public void pausedDownloadResumesFromNotificationWithRange() throws Exception {
        bridge.startDownload("g2", url("/game.apk"), "游戏");
        DownloadService service = startService("g2");
        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(shadowOf(service).getLastForegroundNotification().getChannelId()));
        File file = DownloadService.getApkFile(activity, "g2");
        // Waits up to 10 s for the first HALF bytes, which is all the server sends before the gate
        // opens.
        for (int i = 0; i < 500 && file.length() < HALF; i++) {
            Thread.sleep(20);
        }
        // Pausing before the gate opens means the next read returns after the flag is set, so that
        // chunk is dropped and the file stays at HALF.
        bridge.pauseDownload("g2");
        gate.countDown();
        DownloadTask task = finish(service, "g2");
        assertEquals("paused", task.status);
        assertEquals(HALF, file.length());

        // The tap's intent goes through onNewIntent, which resumes the download: the second
        // request asks for bytes=100000-, and the 206 reply is appended.
        controller.newIntent(notificationTap(task));
        assertEquals("done", finish(startService("g2"), "g2").status);
        assertEquals(List.of("null", "bytes=" + HALF + "-"), ranges);
        assertArrayEquals(DATA, apk("g2"));
    }

    @Test
    public void httpErrorFails() throws Exception {
        bridge.startDownload("g3", url("/missing.apk"), "游戏");
        // No context serves /missing.apk, so the server answers 404 and the worker marks the task
        // failed.
        assertEquals("failed", finish(startService("g3"), "g3").status);
    }

    @Test
    public void installFromNotificationNeedsFileAndPermission() throws Exception {
        // The same tap is sent three times: with no file it shows a toast, with the file but no
        // install permission it opens the unknown-sources settings, and with permission it starts
        // the installer on a content URI with the APK type.
        Intent tap = new Intent(activity, MainActivity.class).putExtra("install_download_id", "g4");
        controller.newIntent(tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("安装包不存在或已被清理", ShadowToast.getTextOfLatestToast());

        Files.write(DownloadService.getApkFile(activity, "g4").toPath(), DATA);
        controller.newIntent(tap);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.newIntent(tap);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", installer.getData().getScheme());
        assertEquals(APK, installer.getType());
    }

    /**
     * Calls the listener as the WebView would, with user agent "UA", no content disposition and
     * the APK MIME type, then fetches the request it queued.
     */
    private DownloadManager.Request webDownload(String url) {
        ((WebDownloadListener) shadowOf(activity.webView).getDownloadListener())
                .onDownloadStart(url, "UA", null, APK, 10);
        return shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(lastId());
    }

    private long lastId() {
        // Treats the newest request's id as the request count minus one.
        return shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount() - 1;
    }

    @Test
    public void webDownloadGoesToDownloadManager() {
        // A blob: URL is not handed to DownloadManager; a toast is shown instead.
        webDownload("blob:http://localhost:8080/1");
        assertEquals(activity.getString(R$string.download_unsupported), ShadowToast.getTextOfLatestToast());

        DownloadManager.Request request = webDownload("http://localhost:8080/game.apk");
        // The file name comes from the URL's last segment and goes into the app's external
        // apk_install_cache folder; the user agent travels as the first request header.
        assertEquals(new File(activity.getExternalFilesDir("Download/apk_install_cache"), "game.apk").getPath(),
                shadowOf(request).getDestination().getPath());
        assertEquals("UA", shadowOf(request).getRequestHeaders().get(0).second);
    }

    private void downloadCompletes(DownloadManager.Request request, int status) {
        shadowOf(request).setStatus(status);
        // The broadcast names the newest request, and idling the main looper runs the receiver.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lastId()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void finishedApkOpensInstallerAndFailureToasts() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        DownloadManager.Request request = webDownload("http://localhost:8080/game.apk");
        // The file is written at the request's destination before the completion broadcast, as a
        // finished download would leave it.
        Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), DATA);
        downloadCompletes(request, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(activity.getString(R$string.download_complete, "game.apk"), ShadowToast.getTextOfLatestToast());
        assertEquals("content", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        downloadCompletes(webDownload("http://localhost:8080/game.apk"), DownloadManager.STATUS_FAILED);
        // A failed status shows download_failed formatted with 0.
        assertEquals(activity.getString(R$string.download_failed, 0), ShadowToast.getTextOfLatestToast());
    }
}
