package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

import com.tencent.android.tpush.stat.b.b;

/**
 * Stand-in for the push service's registration. There is no push server here: the token is the
 * device's MID, kept on external storage through stat.b.b.
 */
public class XGPushManager {
    public static final int ERROR_STORAGE = -1;

    public static void registerPush(Context context, XGIOperateCallback callback) {
        String mid = new b(context, 0).g();
        if (XGPushConfig.debug) {
            Log.d("XGPushManager", "registerPush mid: " + mid);
        }
        if (mid == null) {
            callback.onFail(null, ERROR_STORAGE, "external storage is not usable: no device id");
        } else {
            callback.onSuccess(mid, 0);
        }
    }
}
