package com.example.webviewapp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public final class OaidFetcher implements Runnable {
    public final MainActivity activity;
    public final boolean notifyJs;

    public OaidFetcher(MainActivity mainActivity, boolean notifyJs) {
        this.activity = mainActivity;
        this.notifyJs = notifyJs;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        boolean notifyJs = this.notifyJs;

        // On the first run every SDK source is touched once before polling
        if (!mainActivity.oaidWarmedUp) {
            mainActivity.oaidWarmedUp = true;
            mainActivity.fetchOaidFrom("msa");
            mainActivity.fetchOaidFrom("manufacturer");
            mainActivity.fetchOaidFrom("gms");
        }

        String oaid = "";
        for (int attempt = 0; attempt < 3 && oaid.isEmpty(); attempt++) {
            if (oaid.isEmpty()) {
                oaid = mainActivity.fetchOaidFrom("msa");
                if (oaid.isEmpty()) {
                    oaid = mainActivity.fetchOaidFrom("manufacturer");
                    if (oaid.isEmpty()) {
                        oaid = mainActivity.fetchOaidFrom("gms");
                    }
                }
            }
            if (oaid.isEmpty()) {
                oaid = mainActivity.queryOpenIdProvider("content://com.heytap.openid.provider/openid");
                if (oaid.isEmpty()) {
                    oaid = mainActivity.queryOpenIdProvider("content://com.hihonor.openid.provider/openid");
                    if (oaid.isEmpty()) {
                        try {
                            Object adInfo = Class.forName("com.huawei.android.hms.ads.identifier.AdvertisingIdClient").getMethod("getAdvertisingIdInfo", Context.class).invoke(null, mainActivity);
                            if (adInfo != null) {
                                Object id = adInfo.getClass().getMethod("getId").invoke(adInfo);
                                if (id instanceof String && !((String) id).isEmpty()) {
                                    oaid = (String) id;
                                    break;
                                }
                            }
                        } catch (Throwable ignored) {}
                        try {
                            Object vivoOaid = Class.forName("com.vivo.identifier.IdentifierManager").getMethod("getOAID", Context.class).invoke(null, mainActivity);
                            if (vivoOaid instanceof String && !((String) vivoOaid).isEmpty()) {
                                oaid = (String) vivoOaid;
                                break;
                            }
                        } catch (Throwable ignored) {}
                        for (String provider : new String[]{
                                "content://com.vivo.openid.provider/openid",
                                "content://com.bbk.application.provider/openid"
                        }) {
                            oaid = mainActivity.queryOpenIdProvider(provider);
                            if (!oaid.isEmpty()) break;
                            try {
                                Uri uri = Uri.parse(provider);
                                Bundle arg = new Bundle();
                                arg.putString("package_name", mainActivity.getPackageName());
                                Bundle result = mainActivity.getContentResolver().call(uri, "get_openid", null, arg);
                                if (result != null) {
                                    for (String key : new String[]{"openid", "oaid", "id", "identifier", "result"}) {
                                        String value = result.getString(key);
                                        if (value != null && !value.isEmpty()) {
                                            oaid = value;
                                            break;
                                        }
                                    }
                                }
                            } catch (Throwable ignored) {}
                            if (!oaid.isEmpty()) break;
                        }
                        if (oaid.isEmpty()) {
                            Log.w("DemoApp", "所有 OAID 获取方式均失败");
                        }
                    }
                }
            }
            if (oaid.isEmpty() && attempt < 2) {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        if (!oaid.isEmpty() && mainActivity.deviceInfo != null) {
            try {
                mainActivity.deviceInfo.put("oaid", oaid);
            } catch (Exception ignored) {}
            if (notifyJs) {
                String deviceInfoStr = mainActivity.deviceInfo == null ? "{}" : mainActivity.deviceInfo.toString();
                // Escape for embedding inside a single-quoted JS string literal
                deviceInfoStr = deviceInfoStr.replace("\\", "\\\\").replace("'", "\\'");
                mainActivity.runOnUiThread(new ActionRunnable(mainActivity, 3, "javascript:if(window.onNativeDeviceInfoUpdated){try{window.onNativeDeviceInfoUpdated('" + deviceInfoStr + "')}catch(e){}}"));
            }
        }
    }
}
