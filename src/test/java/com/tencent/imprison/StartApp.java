package com.tencent.imprison;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidPlayStore;
import com.google.android.vending.expansion.downloader.Helpers;
import com.tencent.imprison.constant.ObbConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's start, with Robolectric as the device: mvn -q test -Dtest=StartApp [-Dobb=FILE].
 * It does the device's part and no more: sideloads -Dobb's FILE as the expansion file, launches
 * SplashActivity as the launcher does, ends each video as the player would, follows each
 * activity the app starts, creates each service it starts or binds, registers the services it binds (its
 * download service; the Play Store billing stand-in) and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Class names of the services already created; settle skips any later start of the same
     * service, so the first instance keeps its registered binder.
     */
    private final Set<String> services = new HashSet<>();
    /**
     * Number of shown toasts already printed; show prints only the toasts after this count.
     */
    private int toastsShown;

    @Test
    public void start() throws Exception {
        TestDevice.mountStorage(app);
        String obb = System.getProperty("obb");
        // Without -Dobb, or with an empty value, nothing is copied and the app sees whatever the
        // OBB folder holds, which mountStorage has just emptied.
        if (obb != null && !obb.isEmpty()) {
            // The downloader library names the file from the main flag and
            // ObbConstant.OBB_VERSION_CODE; TestDevice writes the same name, so the app finds this
            // file as its expansion file.
            File target = new File(app.getObbDir(), Helpers.getExpansionAPKFileName(app, true, ObbConstant.OBB_VERSION_CODE));
            Files.copy(Paths.get(obb), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("sideloaded " + obb + " as " + target);
        }
        // A bind with the billing action and the store package reaches this in-process
        // UnpaidPlayStore instead of a Play Store.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IInAppBillingService.BIND_ACTION).setPackage(IInAppBillingService.STORE_PACKAGE),
                new ComponentName(IInAppBillingService.STORE_PACKAGE, UnpaidPlayStore.class.getName()), new UnpaidPlayStore());
        // The same action and category the launcher sends.
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        // Loops until a screen, and any video on it, starts no further activity; started
        // activities are taken from the queue in the order the app started them.
        while (next != null) {
            // Each activity is built with the intent that started it, so extras reach it as they
            // would on a device.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            settle();
            show(activity);
            VideoView video = activity.findViewById(R.id.videoView);
            // Only a visible video with a completion listener is ended; its end may start the next
            // screen, which is picked up below.
            if (video != null && video.getVisibility() == View.VISIBLE && shadowOf(video).getOnCompletionListener() != null) {
                System.out.println("  (the video ends)");
                shadowOf(video).getOnCompletionListener().onCompletion(null);
                settle();
                show(activity);
            }
            next = shadowOf(app).getNextStartedActivity();
        }
    }

    /** Runs what the app posted for the next seconds, lets the billing threads answer, creates the services asked for. */
    private void settle() throws Exception {
        // Three rounds are run because work done in one round can post or start more. The real 200
        // ms sleep gives the billing threads time to answer, then one second of main-looper time
        // runs what the app posted.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Drains every queued service start.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                // Intents without a component cannot name a class to build, so they are skipped.
                String name = started.getComponent() == null ? null : started.getComponent().getClassName();
                if (name != null && services.add(name)) {
                    // The service is only created, not started through onStartCommand, and its
                    // binder is registered for intents naming that component, so the app's later
                    // bindService connects to it.
                    Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create().get();
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(started.getComponent()),
                            started.getComponent(), service.onBind(started));
                    System.out.println("service created: " + name);
                }
            }
        }
    }

    private void show(Activity activity) throws Exception {
        // The header shows the class and whether the activity is already finishing, as screens
        // that forward at once are.
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        show(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        // Prints only the toasts shown since the last call; the text is read from the shadow's
        // field by reflection.
        for (Toast toast : shadowOf(app).getShownToasts().subList(toastsShown, shadowOf(app).getShownToasts().size())) {
            System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
            toastsShown++;
        }
    }

    private void show(View view, String indent) throws Exception {
        // Each line shows the class, the resource entry name of the id if there is one, the
        // visibility when not visible, and the text for TextViews, Buttons included.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String visibility = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + visibility + text);
        // A WebView's children are not printed; its last loaded URL is. For http URLs the server
        // is queried, and the status is printed with up to the first 80 bytes of the answer.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println(indent + "  last URL: " + url);
            if (url.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                byte[] head = new byte[80];
                int read;
                try (InputStream in = connection.getInputStream()) {
                    // readNBytes keeps reading until 80 bytes arrive or the stream ends.
                    read = Math.max(0, in.readNBytes(head, 0, head.length));
                }
                System.out.println(indent + "  server: " + connection.getResponseCode() + " "
                        + new String(head, 0, read, "UTF-8").replace('\n', ' '));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
