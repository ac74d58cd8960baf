/*
 * Robolectric tests for the splash screen, the game screen and the requests its page makes through
 * the JavaScript bridge. TestDevice.game writes a correctly sized expansion file and opens
 * FullscreenActivity. TestDevice.bridge fetches the interface the activity registered on its
 * X5WebView under ImprisonJavascript. Tests call that interface as the page would and read the
 * reply as the last URL the web view loaded, since the activity answers with javascript: URLs.
 * Timed behaviour is driven by advancing the main looper clock. Storage tests switch
 * WRITE_EXTERNAL_STORAGE on to cover both the denied and the granted paths.
 */
package com.tencent.imprison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.tencent.imprison.utils.WebViewJavaScriptFunction;
import com.tencent.imprison.utils.X5WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        TestDevice.mountStorage(app);
    }

    /**
     * Advances the main looper's clock and runs every task posted for that span; this is how the
     * tests reach the app's delayed posts.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static X5WebView web(Activity activity) {
        return activity.findViewById(R.id.fullscreen_content);
    }

    /**
     * Idling first runs any loads the app posted to the main thread, so the URL read afterwards
     * includes them.
     */
    private static String lastUrl(Activity activity) {
        idle(0);
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /**
     * Messages logged under the tag, in the order they were logged.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void splashVideoEndsThenGameScreenOpens() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        VideoView video = splash.findViewById(R.id.videoView);
        // Ending the splash video opens nothing at once; the game screen starts only after a
        // further second, and the splash screen finishes.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(1000);
        assertEquals(FullscreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void initTbsReportsCoreDownloadToSplash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        APPAplication application = (APPAplication) app;
        // Setup has already completed X5 initialisation. Calling initTbs again must still report
        // core download progress to the open splash screen, leaving its bar visible at 100.
        assertTrue(application.X5InitFinished);
        application.initTbs();
        ProgressBar bar = splash.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(100, bar.getProgress());
    }

    @Test
    public void gameScreenWithoutExpansionFileOpensDownloadScreen() {
        // Without an expansion file in the OBB folder, the game screen hands over to the download
        // screen and closes.
        Activity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        assertEquals(ObbDownloadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gameScreenStartsServerPlaysSplashThenLoadsPageInLocaleLanguage() throws Exception {
        Activity activity = TestDevice.game(app);
        // Opening the game screen starts the local HTTP service and plays the raw splash video
        // first.
        assertEquals(HttpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        VideoView video = activity.findViewById(R.id.videoView);
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.splash));
        Locale saved = Locale.getDefault();
        // Each case holds the locale language, the country and the lan value the page URL must
        // carry. zh-CN and the unmapped fr-FR both end up with en, while zh-TW maps to tc.
        String[][] cases = {{"zh", "CN", "en"}, {"zh", "TW", "tc"}, {"ja", "JP", "jp"}, {"ko", "KR", "kr"},
                {"vi", "VN", "vn"}, {"fr", "FR", "en"}};
        try {
            for (String[] c : cases) {
                Locale.setDefault(new Locale(c[0], c[1]));
                // Each video completion reloads the page from the local server on port 18080 using
                // the default locale at that moment, so one activity covers every case.
                shadowOf(video).getOnCompletionListener().onCompletion(null);
                assertEquals("http://127.0.0.1:18080/index.html?lan=" + c[2], lastUrl(activity));
            }
        } finally {
            // The default locale is shared by the whole JVM, so it is restored even when an
            // assertion fails.
            Locale.setDefault(saved);
        }
        // Once playback has ended, the video view is gone and the page is left on screen.
        assertEquals(View.GONE, video.getVisibility());
    }

    @Test
    public void messageDialogShowsTextAndReportsEachButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An array lets the lambda record each answer: index 0 is clicked through confirm, index 1
        // through cancel.
        boolean[] answers = new boolean[2];
        for (int i = 0; i < 2; i++) {
            final int index = i;
            MessageDialog dialog = new MessageDialog(activity, confirmed -> answers[index] = confirmed, "Title", "Text");
            dialog.show();
            assertEquals("Title", dialog.title.getText().toString());
            assertEquals("Text", dialog.msg.getText().toString());
            (i == 0 ? dialog.confirm : dialog.cancel).performClick();
            // Either button dismisses the dialog, after passing true for confirm or false for
            // cancel to the callback.
            assertFalse(dialog.isShowing());
        }
        assertTrue(answers[0]);
        assertFalse(answers[1]);
    }

    @Test
    public void bridgeCallsAnswerThePage() throws Exception {
        FullscreenActivity activity = TestDevice.game(app);
        // The page receives the user id through MobileLoginCallBack; aaa1 is also the name of the
        // save file in the save test.
        TestDevice.bridge(activity).getLoginUserID();
        assertEquals("javascript:MobileLoginCallBack('uid=aaa1&platform=0&flag=0')", lastUrl(activity));
        // downloadVideo answers with its second argument.
        TestDevice.bridge(activity).downloadVideo("msg", "part2");
        assertEquals("javascript:MobileVideoDownLoadSuccessCallBack('part2')", lastUrl(activity));
        // Back moves the task to the background instead of finishing the activity; only the page's
        // closeWindow finishes it.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        TestDevice.bridge(activity).closeWindow();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginOverlayHidesShowsAgainAndGoogleSignInLogsIn() throws Exception {
        FullscreenActivity activity = TestDevice.game(app);
        // The login overlay covers the page at start and hides on its own after two seconds.
        View overlay = activity.findViewById(R.id.ll_login);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idle(2000);
        assertEquals(View.GONE, overlay.getVisibility());
        // reLogin shows the overlay again and makes the web view invisible.
        TestDevice.bridge(activity).reLogin("");
        idle(0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.INVISIBLE, web(activity).getVisibility());

        activity.findViewById(R.id.iv_login_wecaht).performClick();
        // The sign-in button starts an activity for result with request code 1000. The result is
        // fed back with id, email and display name extras.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("id", "42").putExtra("email", "player@example.com").putExtra("displayName", "Player"));
        // A successful sign-in logs the account email, shows a toast and reloads the game page;
        // the overlay is gone again two seconds later.
        assertTrue(logs(FullscreenActivity.TAG).contains("account=player@example.com"));
        assertTrue(ShadowToast.showedToast("登录成功"));
        assertTrue(lastUrl(activity).startsWith("http://127.0.0.1:18080/index.html?lan="));
        idle(2000);
        assertEquals(View.GONE, overlay.getVisibility());

        // Loading about:blank first means the next check can only pass on a fresh load. A
        // cancelled result is logged as failed with code 12501 and still reloads the game page.
        web(activity).loadUrl("about:blank");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertTrue(logs(FullscreenActivity.TAG).stream().anyMatch(m -> m.startsWith("signInResult:failed code=12501")));
        assertTrue(lastUrl(activity).startsWith("http://127.0.0.1:18080/index.html?lan="));
    }

    @Test
    public void pushRegistersWithDeviceMidKeptOnExternalStorage() throws Exception {
        TestDevice.game(app);
        // The first start, without write permission, logs a failed registration.
        assertTrue(logs("TPush").get(0).startsWith("注册失败"));
        // Once permission is granted, two more starts each log a registration. Their 36-character
        // tokens are equal, so the identifier persists from one start to the next.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestDevice.game(app);
        TestDevice.game(app);
        List<String> registered = logs("TPush").subList(1, 3);
        String token = registered.get(0).substring("注册成功，设备token为：".length());
        assertEquals(36, token.length());
        assertEquals(registered.get(0), registered.get(1));
    }

    @Test
    public void jiGuangScreenShowsItsPageClosesAndGamePageIsTold() throws Exception {
        FullscreenActivity activity = TestDevice.game(app);
        TestDevice.bridge(activity).startJiGuang();
        // The looper is idled before the started intent is read, so a start posted to the main
        // thread is seen too.
        idle(0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebviewX5Activity.class.getName(), intent.getComponent().getClassName());
        // The game page is blanked and the activity paused, so the callback found on resume must
        // come from a new load.
        web(activity).loadUrl("about:blank");
        activity.onPause();

        // Built from the captured intent, the new screen places its X5WebView as the first child
        // of the content view and loads jiguang.html from the local server with JavaScript
        // enabled.
        WebviewX5Activity jiGuang = Robolectric.buildActivity(WebviewX5Activity.class, intent).setup().get();
        X5WebView page = (X5WebView) ((android.view.ViewGroup) jiGuang.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:18080/jiguang.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        ((WebViewJavaScriptFunction) shadowOf(page).getJavascriptInterface(WebviewX5Activity.JAVASCRIPT_INTERFACE_NAME))
                .onJsFunctionCalled("close");
        // The page's close call through the registered interface finishes this screen.
        assertTrue(jiGuang.isFinishing());

        // Resuming the game screen tells its page that the other screen has closed.
        activity.onResume();
        assertEquals("javascript:CloseJiGuangCallBack()", lastUrl(activity));
    }

    @Test
    public void saveImageAsksPermissionThenSavesJpgAndScansIt() throws Exception {
        FullscreenActivity activity = TestDevice.game(app);
        // The page sends the image as JSON, with base64 bytes under imgData; here the image is
        // three bytes.
        String image = "{\"imgData\":\"" + Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP) + "\"}";
        // Without write permission, the bridge requests it, shows a toast asking the user to grant
        // it and retry, and writes nothing, so the imprison folder does not exist.
        TestDevice.bridge(activity).saveImage2Card(image);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("申请SDCARD读写权限，请授权后重试", ShadowToast.getTextOfLatestToast());
        File folder = new File(Environment.getExternalStorageDirectory(), "imprison");
        assertFalse(folder.exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once permission is granted, the same call writes one .jpg holding the three decoded
        // bytes. It then broadcasts a media scan for that file's path, which is the latest
        // broadcast sent.
        TestDevice.bridge(activity).saveImage2Card(image);
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertEquals(3, Files.readAllBytes(saved[0].toPath()).length);
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved[0].getPath(), scan.getData().getPath());
    }

    @Test
    public void saveAndLoadFileGoThroughExternalStorage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FullscreenActivity activity = TestDevice.game(app);
        // The save goes to imprison/<user id>.save on external storage, aaa1 being the id the
        // bridge reports; loading reads it back into MobileLoadFileCallBack.
        TestDevice.bridge(activity).saveFileToServer("level=3");
        assertEquals("level=3", new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "imprison/aaa1.save").toPath()), "UTF-8"));
        TestDevice.bridge(activity).loadFileFromServer();
        assertEquals("javascript:MobileLoadFileCallBack('level=3')", lastUrl(activity));
    }

    @Test
    public void shareWithPhotoWritesTheImage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FullscreenActivity activity = TestDevice.game(app);
        // Sharing with a photo decodes imgData and writes it to imprison/share.jpg, here the two
        // bytes 9 and 8.
        TestDevice.bridge(activity).WGSendToQQWithPhoto("{\"imgData\":\"" + Base64.encodeToString(new byte[]{9, 8}, Base64.NO_WRAP) + "\"}");
        byte[] written = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "imprison/share.jpg").toPath());
        assertEquals(9, written[0]);
        assertEquals(2, written.length);
    }
}
