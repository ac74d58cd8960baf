package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Tencent X5 (TBS) renderer's SDK entry point. No X5 core exists here: the
 * "download" of the core ends at once, and the web view runs on the platform's WebView.
 */
public class QbSdk {
    private static TbsListener sListener;
    private static boolean sDownloadWithoutWifi;

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    public static void preinstallStaticTbs(Context context) {
        Log.d("QbSdk", "no static X5 core to preinstall for " + context.getPackageName());
    }

    public static void setTbsListener(TbsListener listener) {
        sListener = listener;
    }

    public static void setDownloadWithoutWifi(boolean allowed) {
        sDownloadWithoutWifi = allowed;
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        Log.d("QbSdk", "initX5Environment, download without wifi: " + sDownloadWithoutWifi);
        if (sListener != null) {
            sListener.onDownloadProgress(100);
        }
        callback.onCoreInitFinished();
        callback.onViewInitFinished(false);
    }
}
