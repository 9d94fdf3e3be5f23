/*
 * Checks that an id from an OpenID content provider reaches deviceInfo, the bridge and the page,
 * and that without a provider the page is left alone.
 */
package com.example.webviewapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import openid.OpenIdProvider;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private static String pageUrlAfter(MainActivity activity, long millis) throws InterruptedException {
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        // Polls every 20 ms, idling the main looper so posted loads run, until the last loaded URL
        // is a javascript: call or the time runs out; it then returns that call or the last plain
        // load.
        for (long waited = 0; waited < millis && !url.startsWith("javascript:"); waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            url = shadowOf(activity.webView).getLastLoadedUrl();
        }
        return url;
    }

    @Test
    public void oaidFromOpenIdProviderReachesThePageEscaped() throws Exception {
        // The id holds a quote and a backslash, so escaping is checked on both.
        Robolectric.setupContentProvider(OpenIdProvider.class, "com.heytap.openid.provider").openId = "O'1\\2";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String js = pageUrlAfter(activity, 5000);
        assertEquals("O'1\\2", activity.deviceInfo.getString("oaid"));
        assertTrue(js.startsWith("javascript:if(window.onNativeDeviceInfoUpdated){"));
        // The backslash is doubled twice: JSON turns it into two, and embedding that JSON in a
        // single-quoted JavaScript string doubles them to four and escapes the quote.
        assertTrue(js.contains("onNativeDeviceInfoUpdated('{") && js.contains("\"oaid\":\"O\\'1\\\\\\\\2\""));

        JsBridge bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("AppBridge");
        JSONObject info = new JSONObject(bridge.getDeviceInfo());
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals("O'1\\2", info.getString("oaid"));
    }

    @Test
    public void noProviderLeavesThePageAlone() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // OaidFetcher gives up after three tries, 800 ms apart
        assertEquals(activity.getString(R$string.web_url), pageUrlAfter(activity, 2500));
        assertFalse(activity.deviceInfo.has("oaid"));
    }
}
