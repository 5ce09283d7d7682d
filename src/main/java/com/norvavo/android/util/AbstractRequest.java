/*
 * Base for HTTP requests that stream a body over an HttpURLConnection wrapped with Firebase
 * Performance monitoring. connect() opens a fresh connection, lets the subclass apply its settings
 * through setConnectionParams() and then obtains the output stream kept in os. write(), newline()
 * and pipe() fill that stream, and disconnect() closes the stream and connection and clears both
 * fields.
 */
package com.norvavo.android.util;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public abstract class AbstractRequest {

    /**
     * Copy buffer size for both pipe variants: 16384 bytes or chars.
     */
    protected static int BUF_SIZE = 0x4000;

    protected HttpURLConnection connection;
    protected UrlWrapper urlWrapper;
    protected OutputStream os;

    protected AbstractRequest(URL url) {
        urlWrapper = new UrlWrapper(url);
    }

    public static class UrlWrapper {
        URL url;

        public UrlWrapper(URL url) {
            this.url = url;
        }

        public URLConnection openConnection() throws IOException {
            return (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        }

        public String getProtocol() {
            return url.getProtocol();
        }
    }

    protected void pipe(InputStream src, OutputStream dst) throws IOException {
        pipe(src, dst, null);
    }

    /**
     * Copies src to dst in chunks of up to BUF_SIZE bytes and flushes at the end. The callback
     * gets each chunk's size, not a running total, so callers must sum the values themselves.
     * Neither stream is closed here.
     */
    protected void pipe(InputStream src, OutputStream dst, FileUploadRequest.FileUploadProgressCallback callback) throws IOException {
        byte[] buf = new byte[BUF_SIZE];
        int read;
        while ((read = src.read(buf)) != -1) {
            dst.write(buf, 0, read);

            if (callback != null) {
                callback.uploadProgress(read);
            }
        }
        dst.flush();
    }

    protected void pipe(Reader src, Writer dst) throws IOException {
        char[] buf = new char[BUF_SIZE];
        int read;
        while ((read = src.read(buf)) != -1) {
            dst.write(buf, 0, read);
        }
        dst.flush();
    }

    public abstract String readData() throws IOException;

    protected abstract void setConnectionParams();

    protected void connect() throws IOException {
        // Clearing os and connection first means a repeated connect() never keeps an earlier
        // stream open.
        disconnect(); // ensure there are no leftovers
        connection = (HttpURLConnection) urlWrapper.openConnection();
        // Request properties must be set before getOutputStream() connects, because
        // HttpURLConnection rejects them once it is connected.
        setConnectionParams();
        os = connection.getOutputStream();
    }

    protected void write(String s) throws IOException {
        // getBytes() with no argument uses the platform default charset.
        os.write(s.getBytes());
    }

    protected void newline() throws IOException {
        write("\r\n");
    }

    public boolean isValid() {
        String protocol = urlWrapper.getProtocol().toLowerCase();
        // Accepts both http and https, compared case-insensitively.
        return protocol.startsWith("http");
    }

    public void disconnect() throws IOException {
        if (os != null) {
            os.close();
            os = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
