/*
 * Checks under Robolectric what is expected of b, built from the application and 0. The first
 * check is that b() answers true only when both the write permission and mounted external storage
 * are present. The second is that a value written through a() lands in a file under external
 * storage named by e() and is read back by c() only from a two-field line for this package.
 */
package com.tencent.android.tpush.stat.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MidStorageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final b store = new b(app, 0);

    @Test
    public void usableOnlyWithPermissionAndMountedStorage() {
        // Mounted storage without permission gives false, granting the permission gives true, and
        // removing the storage gives false again, so both conditions are needed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertFalse(store.b());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(store.b());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(store.b());
    }

    @Test
    public void writesKeyAndMidThenReadsOnlyItsOwnKey() throws Exception {
        // Nothing written yet reads as null.
        assertNull(store.c());
        store.a("mid-1");
        File file = new File(Environment.getExternalStorageDirectory(), store.e());
        // The expected line is the package name, a comma and the value, ending with a newline.
        assertEquals("com.tencent.imprison,mid-1\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("mid-1", store.c());

        // Overwrites the file with one line for another package and one with three fields, so
        // neither matches and the read gives null.
        Files.write(file.toPath(), "other.app,mid-2\ncom.tencent.imprison,mid-3,x\n".getBytes("UTF-8"));
        assertNull(store.c());
    }
}
