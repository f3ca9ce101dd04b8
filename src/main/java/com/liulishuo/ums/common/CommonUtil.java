package com.liulishuo.ums.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Files of the UMS event store: each batch of events waits in a file of the pending directory until
 * it is uploaded.
 */
public class CommonUtil {

    /**
     * The files of the pending directory {@code dir}, oldest name first (names start with their
     * time), without files still being written; empty when it has none.
     */
    public static ArrayList<String> getFilePaths(String dir) {
        ArrayList<String> paths = new ArrayList<>();
        File[] files = dir == null ? null : new File(dir).listFiles(f -> f.isFile() && !f.getName().endsWith(".tmp"));
        if (files == null) return paths;
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        for (File file : files) {
            paths.add(file.getPath());
        }
        return paths;
    }

    public static String readFile(Context context, String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** Writes {@code content} to a new file of {@code dir}, whole or not at all. */
    public static File writeNewFile(String dir, String name, String content) throws IOException {
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot create " + dir);
        File temp = new File(folder, name + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        File file = new File(folder, name);
        if (!temp.renameTo(file)) throw new IOException("cannot write " + file);
        return file;
    }
}
