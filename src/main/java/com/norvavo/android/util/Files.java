/*
 * File-name, directory, reading and copying helpers shared by the screenshot and video code.
 * Random names join a fixed prefix, Strings.randomString() and an extension. Image and video files
 * go into an applause folder in app-private storage that is created on demand, while camera files
 * go to the public Pictures folder. readLines() feeds readMap(), which parses colon-separated
 * key-value lines, and every copy overload ends in the private stream copy that closes both
 * streams.
 */
package com.norvavo.android.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.norvavo.android.inject.DaggerInjector;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Files {

    public static final String SCREENSHOT_FILENAME_PREFIX = "screen_";
    public static final String VIDEO_FILENAME_PREFIX = "video_";
    public static final String OVERLAY_FILENAME_PREFIX = "screen_overlay_";
    public static final String MERGED_FILENAME_PREFIX = "merged_";

    public static final String SCREENSHOT_FILENAME_EXTENSION = ".png";
    public static final String VIDEO_FILENAME_EXTENSION = ".mp4";

    /**
     * Reads all lines of the stream; returns null when reading fails.
     */
    public static String[] readLines(InputStream in) {
        // Returns null when reading fails but an empty array for an empty stream. The stream is
        // closed through the reader in either case.
        List<String> lines = new ArrayList<String>();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new DataInputStream(in)), 1024);
            String line;
            while ((line = r.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            lines = null;
        } finally {
            try {
                if (r != null) {
                    r.close();
                }
            } catch (IOException e) {
                /* ignore */
            }
        }
        return (lines == null) ? null : lines.toArray(new String[lines.size()]);
    }

    public static Map<String, String> readMap(InputStream is) {
        Map<String, String> map = new HashMap<String, String>();

        String[] lines = readLines(is);
        if (lines == null) {
            return map;
        }
        for (String line : lines) {
            // Lines without a colon are skipped, text after a second colon is dropped and a
            // repeated key keeps its last value; for example "a: b: c" maps "a" to "b".
            String[] parts = line.split(":");
            if (parts.length >= 2) {
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = parts[i].trim();
                }
                map.put(parts[0], parts[1]);
            }
        }

        return map;
    }

    public static Map<String, String> readMap(File f) {
        try {
            // A missing file yields an empty map rather than null.
            return readMap(new FileInputStream(f));
        } catch (FileNotFoundException e) {
            return new HashMap<String, String>();
        }
    }

    public static String getExtension(String filename) {
        if (filename == null) return null;

        // The extension keeps its dot and starts at the last dot: "x.tar.gz" gives ".gz", "README"
        // gives "" and null gives null.
        int index = filename.lastIndexOf('.');
        if (index == -1) {
            return "";
        }
        return filename.substring(index);
    }

    public static String getRandomName(String prefix, String extension) {
        // A null prefix or extension is treated as empty.
        if (extension == null) extension = "";
        if (prefix == null) prefix = "";
        String rand = Strings.randomString();
        return prefix + rand + extension;
    }

    public static File getRandomImageFile() {
        return new File(getApplauseDir(), getScreenshotFilename());
    }

    public static File getRandomVideoFile() {
        return new File(getApplauseDir(), createRandomVideoName());
    }

    static File getApplauseDir() {
        Context context = DaggerInjector.get().getContext();
        File dir = new File(context.getFilesDir(), "applause");
        // mkdirs() runs on every call and its result is ignored, so an existing folder is fine.
        dir.mkdirs();
        return dir;
    }

    public static String getScreenshotFilename() {
        return getRandomName(SCREENSHOT_FILENAME_PREFIX, SCREENSHOT_FILENAME_EXTENSION);
    }

    public static File createOverlayFile(String screenshotFilename) {
        // The overlay goes next to the screenshot. A path without a parent gives a null dir, and
        // the file is then resolved relative to the working directory.
        String dir = new File(screenshotFilename).getParent();
        return new File(dir, createRandomOverlayName());
    }

    public static String createRandomVideoName() {
        return getRandomName(VIDEO_FILENAME_PREFIX, VIDEO_FILENAME_EXTENSION);
    }

    public static String createRandomOverlayName() {
        return getRandomName(OVERLAY_FILENAME_PREFIX, SCREENSHOT_FILENAME_EXTENSION);
    }

    public static String createRandomMergedName() {
        return getRandomName(MERGED_FILENAME_PREFIX, SCREENSHOT_FILENAME_EXTENSION);
    }

    public static boolean copy(File src, File dst) {
        InputStream in = null;
        try {
            in = new FileInputStream(src);
            // If the output cannot be opened, the input is closed here, because the stream copy
            // that would close it is never reached.
            OutputStream out = new FileOutputStream(dst);
            return copy(in, out);
        } catch (FileNotFoundException e) {
            closeQuietly(in);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the content behind the given file descriptor into the destination file.
     */
    public boolean copy(FileDescriptor src, File dst) {
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);
            return copy(in, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[1024];
        int len;
        try {
            // Reads until read() returns -1 or 0. Any exception returns false, and the finally
            // block closes both streams even on success.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return true;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            /* ignore */
        }
    }

    public static boolean safeDelete(String path) {
        // A null or empty path counts as deleted; otherwise the result is that of File.delete(),
        // which is false for a missing file.
        return TextUtils.isEmpty(path) || new File(path).delete();
    }

    public static File getCameraFile() {
        // Unlike getApplauseDir(), this does not create the public Pictures directory.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(dir, getScreenshotFilename());
    }
}
