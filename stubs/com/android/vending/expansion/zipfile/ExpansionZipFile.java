package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Stand-in for the Play expansion zip library's file: entries looked up in the patch, then the main file. */
public class ExpansionZipFile {
    private final List<ZipFile> zips;

    ExpansionZipFile(List<ZipFile> zips) {
        this.zips = zips;
    }

    /** The entry's data, or null when no expansion file holds it. */
    public InputStream getInputStream(String entryName) throws IOException {
        for (ZipFile zip : zips) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry != null) {
                return zip.getInputStream(entry);
            }
        }
        return null;
    }
}
