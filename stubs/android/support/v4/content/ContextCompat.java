package android.support.v4.content;

import android.content.Context;

/** Stand-in for the support library's ContextCompat (an AAR no registry puts on a class path): hands on to the platform. */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
