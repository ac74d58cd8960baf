package com.tencent.imprison;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.Helpers;
import com.tencent.imprison.constant.ObbConstant;
import com.tencent.imprison.utils.X5WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The device's part for tests: its storage, the app's expansion file in it, and the game screen opened on it. */
final class TestDevice {
    /**
     * External storage mounted, with its app folders (the OBB folder among them) as on a phone,
     * and no expansion file yet (Robolectric keeps the added folder from test to test).
     */
    static void mountStorage(Context context) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (context.getObbDir() == null) {
            ShadowEnvironment.addExternalDir("sdcard");
        }
        for (File file : context.getObbDir().listFiles()) {
            file.delete();
        }
    }

    /** The app's main expansion file as a sparse file of the given size with a zip at its end. */
    static void writeObb(Context context, long size, String entry, byte[] data) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(data);
        }
        File obb = new File(context.getObbDir(), Helpers.getExpansionAPKFileName(context, true, ObbConstant.OBB_VERSION_CODE));
        try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
            file.setLength(size);
            file.seek(size - zip.size());
            file.write(zip.toByteArray());
        }
    }

    static void writeObb(Context context) throws IOException {
        writeObb(context, ObbConstant.OBB_FILE_SIZE_MAIN, "resource/a.txt", new byte[1]);
    }

    /** The game screen, opened with the expansion file in place. */
    static FullscreenActivity game(Context context) throws IOException {
        writeObb(context);
        return Robolectric.buildActivity(FullscreenActivity.class).setup().get();
    }

    /** The bridge that the game screen hands its page. */
    static FullscreenActivity.ImprisonJavascriptInterface bridge(Activity activity) {
        X5WebView web = activity.findViewById(R.id.fullscreen_content);
        return (FullscreenActivity.ImprisonJavascriptInterface) shadowOf(web).getJavascriptInterface("ImprisonJavascript");
    }
}
