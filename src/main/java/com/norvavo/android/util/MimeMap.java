/*
 * Maps file names to MIME types by extension, compared case-insensitively, and FileUploadRequest
 * uses mimeType for each part's Content-Type. UNKNOWN has no extensions, so the search never
 * matches it and it serves only as the fallback.
 */
package com.norvavo.android.util;

import android.text.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum MimeMap {

    PNG("image/png", "png"),
    JPEG("image/jpeg", "jpeg", "jpg"),
    GIF("image/gif", "gif"),
    UNKNOWN("application/octet-stream");

    Set<String> extensions = new HashSet<String>();
    String mimeType;

    MimeMap(String mimeType, String... extensions) {
        this.mimeType = mimeType;
        Collections.addAll(this.extensions, extensions);
    }

    private boolean matchesExtension(String ext) {
        for (String extension: extensions) {
            if (extension.compareToIgnoreCase(ext) == 0) return true;
        }

        return false;
    }

    public static MimeMap forFile(File file) {
        if (file == null) return UNKNOWN;

        return forString(file.getName());
    }

    public static MimeMap forString(String filename) {
        if (TextUtils.isEmpty(filename)) return UNKNOWN;

        String extension = Files.getExtension(filename);
        if (TextUtils.isEmpty(extension)) return UNKNOWN;

        // Example: "Photo.JPG" gives ".JPG", then "JPG", which matches JPEG; the constants are
        // tried in declaration order.
        String extensionToSearch = extension.replace(".", "");

        for (MimeMap map : MimeMap.values()) {
            if (map.matchesExtension(extensionToSearch)) return map;
        }

        return UNKNOWN;
    }
}
