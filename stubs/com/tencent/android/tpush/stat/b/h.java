package com.tencent.android.tpush.stat.b;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the push service's device-id (MID) storage base: where the MID file lies, and
 * the MID itself, made once and then read back through the subclass.
 */
public abstract class h {
    protected Context b;

    public h(Context context, int type) {
        this.b = context;
    }

    public abstract int a();

    protected abstract boolean b();

    protected abstract String c();

    protected abstract void a(String mid);

    /** The folder under external storage. */
    protected String d() {
        return "Android/data/.tpush";
    }

    /** The MID file's path under external storage. */
    protected String e() {
        return d() + "/.mid";
    }

    /** The key of this app's line. */
    protected String f() {
        return b.getPackageName();
    }

    /** The device's MID: read back, else made and written; null when this storage can't be used. */
    public String g() {
        if (!b()) {
            return null;
        }
        String mid = c();
        if (mid == null) {
            mid = UUID.randomUUID().toString();
            a(mid);
        }
        return mid;
    }

    protected static class a_4 {
        static void b(String msg) {
            Log.d("MID", msg);
        }

        static void d(String msg) {
            Log.e("MID", msg);
        }
    }
}
