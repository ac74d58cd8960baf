package com.tencent.android.tpush.stat.b;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Stand-in for the push service's file helper. */
public class a {
    /** The file's lines. */
    public static List<String> a(File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    /** Makes the folder and its parents. */
    public static void a(String folder) {
        new File(folder).mkdirs();
    }
}
