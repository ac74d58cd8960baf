package com.tencent.android.tpush.stat.a;

import android.content.Context;
import android.content.pm.PackageManager;

/** Stand-in for the push service's permission helper. */
public class f {
    /** Whether the app holds this permission. */
    public static boolean a(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
