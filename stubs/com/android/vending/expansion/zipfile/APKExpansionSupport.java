package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/** Stand-in for the Play expansion zip library: opens the app's expansion files in Context.getObbDir(). */
public class APKExpansionSupport {
    /** The patch file (when its version is above 0) before the main file; throws when one is missing. */
    public static ExpansionZipFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion)
            throws IOException {
        List<ZipFile> zips = new ArrayList<>();
        if (patchVersion > 0) {
            zips.add(new ZipFile(new File(context.getObbDir(), Helpers.getExpansionAPKFileName(context, false, patchVersion))));
        }
        if (mainVersion > 0) {
            zips.add(new ZipFile(new File(context.getObbDir(), Helpers.getExpansionAPKFileName(context, true, mainVersion))));
        }
        return new ExpansionZipFile(zips);
    }
}
