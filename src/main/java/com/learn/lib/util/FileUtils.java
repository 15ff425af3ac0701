/*
 * Static helpers for directories, existence checks, recursive delete, copy and whole-file reads,
 * built on java.io with IoUtils doing the stream copying and closing.
 */
package com.learn.lib.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for local paths; the path-based ones never throw and treat an empty path as absent.
 */
public class FileUtils {

    /**
     * Creates the directory and its missing parents; true if it exists afterwards.
     */
    public static boolean createDir(String path) {
        if (TextUtils.isEmpty(path)) return false;
        File dir = new File(path);
        // If a plain file already sits at the path, isDirectory is false and mkdirs fails, so the
        // result is false.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean delete(String path) {
        return !TextUtils.isEmpty(path) && delete(new File(path));
    }

    /**
     * Children go first because a directory can only be deleted when it is empty. listFiles is
     * null for a plain file, which ends the recursion. Only the top-level delete decides the
     * result.
     */
    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        return file.delete();
    }

    /**
     * Copies src to dst, replacing dst and creating its directory; false if src can't be read.
     */
    public static boolean copyFile(String src, String dst) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dst)) return false;
        File parent = new File(dst).getParentFile();
        // Its result is not checked: if the directory is still missing, opening dst throws and the
        // method returns false.
        if (parent != null) parent.mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            IoUtils.copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed here on every path, including when opening dst fails after
            // src was opened.
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Unlike the path helpers, this one passes IOException to the caller; the file length is given
     * as the expected size.
     */
    public static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return IoUtils.toByteArrayWithSize(in, (int) file.length());
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
