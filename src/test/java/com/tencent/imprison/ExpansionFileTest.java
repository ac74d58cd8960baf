/*
 * Robolectric tests for the expansion-file path: which screen opens depending on whether the main
 * expansion file in the OBB folder has the expected size, how the download screen starts and binds
 * its download service and reacts to progress and state callbacks, the alarm receiver, the local
 * HTTP server answering from expansion-file entries and assets with byte ranges, and the size and
 * label formatting in UtilTool. Each test first empties the OBB folder through
 * TestDevice.mountStorage, so any expansion file present is one the test wrote itself. Screen
 * changes are read from the shadow application's queue of started activities.
 */
package com.tencent.imprison;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.tencent.imprison.constant.ObbConstant;
import com.tencent.imprison.utils.UtilTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        TestDevice.mountStorage(app);
    }

    /**
     * Pops the next activity intent the app started, so each call sees the following one; it
     * returns null once the queue is empty, which lets a test assert that nothing was started.
     */
    private String nextActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void expansionFileOfExactSizeGoesStraightToGame() throws Exception {
        // A file one byte larger than OBB_FILE_SIZE_MAIN: the game screen does not accept it and
        // sends the user to the download screen.
        TestDevice.writeObb(app, ObbConstant.OBB_FILE_SIZE_MAIN + 1, "resource/a.txt", new byte[1]);
        Robolectric.buildActivity(FullscreenActivity.class).setup();
        assertEquals(ObbDownloadActivity.class.getName(), nextActivity());

        // writeObb opens the same file in rw mode and calls setLength, so this shrinks it to
        // exactly OBB_FILE_SIZE_MAIN; the download screen then forwards to the game and finishes
        // itself.
        TestDevice.writeObb(app);
        Activity download = Robolectric.buildActivity(ObbDownloadActivity.class).setup().get();
        assertEquals(FullscreenActivity.class.getName(), nextActivity());
        assertTrue(download.isFinishing());
        // With a correctly sized file in place, the game screen starts nothing else and stays
        // open.
        Activity game = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        assertNull(nextActivity());
        assertFalse(game.isFinishing());
    }

    @Test
    public void downloadScreenStartsServiceConnectsAndStaysWhenUnlicensed() {
        ObbDownloadActivity activity = Robolectric.buildActivity(ObbDownloadActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.videoView).getVisibility());
        // Opening the download screen starts ObbDownloadService with an intent that carries a
        // PendingIntent under the downloader library's extra key.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ObbDownloadService.class.getName(), start.getComponent().getClassName());
        assertNotNull(start.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT));

        // Robolectric does not carry out bindService on its own, so the service is created by hand
        // and its binder is registered for bind intents aimed at it; the activity's later bind
        // then connects to this instance.
        ObbDownloadService service = Robolectric.buildService(ObbDownloadService.class, start).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ObbDownloadService.class),
                new ComponentName(app, ObbDownloadService.class), service.onBind(start));
        // Two seconds of main-looper time let the service post its toasts, and the connected toast
        // must be the latest one. The screen must neither move on nor finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowToast.showedToast("开始下载"));
        assertEquals("已连接", ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void progressMovesBarAndCompletionOpensGame() {
        ObbDownloadActivity activity = Robolectric.buildActivity(ObbDownloadActivity.class).setup().get();
        // 356103092 of 712206184 bytes is exactly half, so the bar shows 50. The label formats
        // both sizes with getPrintSize (712206184 / 1048576 ≈ 679.21M, half ≈ 339.60M) and shows
        // the 120f speed as 120.0K/S.
        activity.onDownloadProgress(new DownloadProgressInfo(712206184L, 356103092L, 120f));
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("339.60M/679.21M     120.0K/S", ((TextView) activity.findViewById(R.id.tv_download)).getText().toString());
        // State 4 leaves the screen in place; only state 5 opens the game and finishes the
        // download screen.
        activity.onDownloadStateChanged(4);
        assertNull(nextActivity());
        activity.onDownloadStateChanged(5);
        assertEquals(FullscreenActivity.class.getName(), nextActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alarmStartsDownloadService() {
        // Even with an empty intent, the receiver starts ObbDownloadService.
        new AlarmReceiver().onReceive(app, new Intent());
        assertEquals(ObbDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Returns the status code, the Content-Range header (null when absent) and the body.
     * HttpURLConnection throws from getInputStream for error statuses, so bodies with a status of
     * 400 and above are read from the error stream.
     */
    private static Object[] fetch(HttpServer server, String path, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getListeningPort() + path).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            in.transferTo(body);
        }
        return new Object[]{status, connection.getHeaderField("Content-Range"), body.toByteArray()};
    }

    @Test
    public void serverAnswersFromExpansionFileAndAssetsWithRanges() throws Exception {
        // Each byte equals its index modulo 256, so any slice of the body shows exactly which
        // offsets were sent.
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // data.bin is stored as a zip entry at the end of a file of the exact main size, so the
        // server can find it in the expansion file.
        TestDevice.writeObb(app, ObbConstant.OBB_FILE_SIZE_MAIN, "resource/data.bin", data);
        // Port 0 leaves the choice of a free port to the system; fetch reads the actual port back
        // with getListeningPort.
        HttpServer server = new HttpServer(0, app);
        server.start();
        try {
            Object[] whole = fetch(server, "/resource/data.bin", null);
            assertEquals(200, whole[0]);
            assertArrayEquals(data, (byte[]) whole[2]);
            // index.html is not a resource/ entry and is answered from the assets; its text must
            // contain the bridge name ImprisonJavascript.
            assertTrue(new String((byte[]) fetch(server, "/index.html", null)[2], "UTF-8").contains("ImprisonJavascript"));

            // A suffix range of 500 means the last 500 of the 1000 bytes, offsets 500 to 999, and
            // it is answered with 206.
            Object[] suffix = fetch(server, "/resource/data.bin", "bytes=-500");
            assertEquals(206, suffix[0]);
            assertEquals("bytes 500-999/1000", suffix[1]);
            assertArrayEquals(Arrays.copyOfRange(data, 500, 1000), (byte[]) suffix[2]);

            // Range ends are inclusive: 100-500 covers 401 bytes, so the expected slice ends at
            // index 501 exclusive. A range with an open end runs to the last byte, 999.
            Object[] middle = fetch(server, "/resource/data.bin", "bytes=100-500");
            assertEquals("bytes 100-500/1000", middle[1]);
            assertArrayEquals(Arrays.copyOfRange(data, 100, 501), (byte[]) middle[2]);
            assertEquals("bytes 100-999/1000", fetch(server, "/resource/data.bin", "bytes=100-")[1]);

            // A start offset past the 1000-byte length gets 416. Missing files get 404, both under
            // resource/ and among the assets.
            assertEquals(416, fetch(server, "/resource/data.bin", "bytes=1200-")[0]);
            assertEquals(404, fetch(server, "/resource/none.bin", null)[0]);
            assertEquals(404, fetch(server, "/none.html", null)[0]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void sizesShowTrueUnitsAndLabelsFollowProgress() {
        // Units step by 1024: 1023 stays in bytes, 1023*1024 becomes 1023K, 712206184 / 1048576 ≈
        // 679.21M and 1127428916 / 1073741824 ≈ 1.05G, with two decimals for M and G.
        assertEquals("1023B", UtilTool.getPrintSize(1023));
        assertEquals("1023K", UtilTool.getPrintSize(1023 * 1024));
        assertEquals("679.21M", UtilTool.getPrintSize(712206184L));
        assertEquals("1.05G", UtilTool.getPrintSize(1127428916L));
        // The label's resource kind changes between 15 and 16 percent and again by 36. Its
        // trailing dots depend on the time passed: a start one second earlier gives two dots
        // instead of one.
        long now = System.currentTimeMillis();
        assertEquals("正在下载音频资源.", UtilTool.getdownloadingText(15, now));
        assertEquals("正在下载图片资源.", UtilTool.getdownloadingText(16, now));
        assertEquals("正在下载视频资源..", UtilTool.getdownloadingText(36, now - 1000));
    }
}
