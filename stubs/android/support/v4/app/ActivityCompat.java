package android.support.v4.app;

import android.app.Activity;

/** Stand-in for the support library's ActivityCompat (an AAR no registry puts on a class path): hands on to the platform. */
public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
