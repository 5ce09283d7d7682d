/*
 * Builds a multipart/form-data POST body over the connection opened by AbstractRequest. After
 * connect(), which calls setConnectionParams() to declare the boundary, callers write text parts
 * with writeParams() and file parts with writeFile(). writeEnding() then writes the closing
 * delimiter and opens the response, which sends the request. writeData() writes one file part and
 * finishes in a single call, and readData() always returns an empty string.
 */
package com.norvavo.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadRequest extends AbstractRequest {

    private static Random random = new Random();

    /**
     * Each request gets its own boundary of dashes plus three base-36 random longs, and it must
     * not occur in any part's content.
     */
    String boundary = "---------------------------"
            + randomString()
            + randomString()
            + randomString();

    protected static String randomString() {
        return Long.toString(random.nextLong(), 36);
    }

    public FileUploadRequest(URL url) {
        super(url);
    }

    private void boundary() throws IOException {
        write("--");
        write(boundary);
    }

    @Override
    public void setConnectionParams() {
        // Without an open connection there is nothing to configure; connect() calls this right
        // after opening one.
        if (connection == null) return;

        connection.setInstanceFollowRedirects(true);
        // Enabling output makes HttpURLConnection send the request as a POST with a body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
    }

    private String getContentDisposition(String name, File file) throws IOException {
        return String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"", name, file.getName());
    }

    private String getContentDisposition(String name) throws IOException {
        return String.format("Content-Disposition: form-data; name=\"%s\"", name);
    }

    private String getContentType(File file) throws IOException {
        MimeMap mime = MimeMap.forFile(file);
        return String.format("Content-Type: %s", mime.mimeType);
    }

    public void writeData(String key, File file, FileUploadProgressCallback callback) throws IOException {
        if (file == null) return;

        // Each part is the delimiter, its headers, a blank line, the content and a closing CRLF.
        boundary();
        newline();
        write(getContentDisposition(key, file));
        newline();
        write(getContentType(file));
        newline();
        newline();

        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            pipe(is, os, callback);
        } finally {
            if (is != null) {
                is.close();
            }
        }
        newline();
        boundary();
        write("--");
        newline();

        // writeEnding() also reads the response, so no more parts can follow a writeData() call.
        writeEnding();
    }

    public void writeFile(String key, File file, FileUploadProgressCallback callback) throws IOException {
        boundary();
        newline();
        write(getContentDisposition("file", file));
        newline();
        write(getContentType(file));
        newline();
        newline();

        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            pipe(is, os, callback);
        } finally {
            if (is != null) {
                is.close();
            }
        }
        newline();
    }

    public interface FileUploadProgressCallback {
        void uploadProgress(int progress);
    }

    public void writeParams(JSONObject params) throws JSONException, IOException {
        // Each JSON key becomes a text part with only a Content-Disposition header, and its value
        // is written as returned by getString.
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String key = it.next();
            String value = params.getString(key);

            boundary();
            newline();
            write(getContentDisposition(key));
            newline();
            newline();
            write(value);
            newline();
        }
    }

    public void writeEnding() throws IOException {
        boundary();
        write("--");
        newline();

        InputStream is = null;
        try {
            is = connection.getInputStream();
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    @Override
    public String readData() {
        return "";
    }
}
