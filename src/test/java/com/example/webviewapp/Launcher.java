/*
 * With the system property oaid set, the run also registers an OpenID provider holding that value
 * after the activity is up, waits for deviceInfo to gain the id, and prints the javascript: URL
 * that the page was sent.
 */
package com.example.webviewapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import openid.OpenIdProvider;

/** The README's start: launches the app from its launcher intent under Robolectric and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.webviewapp");
        // setup takes the activity through create, start and resume before anything is printed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("webView visible: " + (activity.webView.getVisibility() == View.VISIBLE)
                + ", errorView visible: " + (activity.errorView.getVisibility() == View.VISIBLE));
        String oaid = System.getProperty("oaid");
        if (oaid != null) {
            // the stand-in comes up after the start: OaidFetcher finds it on a later try
            Robolectric.setupContentProvider(OpenIdProvider.class, "com.heytap.openid.provider").openId = oaid;
            // Waits at most 4 s, then idles the main looper so the posted javascript: load runs
            // before the last URL is printed.
            for (int i = 0; i < 40 && !activity.deviceInfo.has("oaid"); i++) {
                Thread.sleep(100);
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("page sent: " + shadowOf(activity.webView).getLastLoadedUrl());
        }
    }
}
