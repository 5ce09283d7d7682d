/*
 * Stand-in for the video player engine's native library loader (the engine is not available): loads a
 * library from the app's library folder, or by name from java.library.path.
 */
package com.telvinex.OSMPUtils;

import android.util.Log;

import java.io.File;

public final class voLoadJNI {
    private static final String TAG = "voLoadJNI";

    private voLoadJNI() {
    }

    /** Loads the folder's library when the folder holds exactly one. */
    public static boolean loadOneLibInPath(String folder) {
        File[] libraries = folder == null ? null : new File(folder).listFiles((dir, name) -> name.endsWith(".so"));
        if (libraries == null || libraries.length != 1) {
            return false;
        }
        return load(libraries[0].getPath(), true);
    }

    /** Loads lib{name}.so from the folder, else {name} from java.library.path. */
    public static boolean loadProductLib(String folder, String name) {
        File file = new File(folder == null ? "" : folder, "lib" + name + ".so");
        return (file.isFile() && load(file.getPath(), true)) || load(name, false);
    }

    private static boolean load(String library, boolean isPath) {
        try {
            if (isPath) {
                System.load(library);
            } else {
                System.loadLibrary(library);
            }
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "cannot load " + library + ": " + e.getMessage());
            return false;
        }
    }
}
