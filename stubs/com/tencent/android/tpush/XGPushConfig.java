package com.tencent.android.tpush;

import android.content.Context;

/** Stand-in for the push service's settings: only its debug switch. */
public class XGPushConfig {
    static boolean debug;

    public static void enableDebug(Context context, boolean enabled) {
        debug = enabled;
    }
}
