/*
 * Stand-in for Firebase Performance's URL instrumentation (not served by any registry): a plain
 * stand-in that hands the connection and the stream on unchanged; nothing is measured.
 */
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
