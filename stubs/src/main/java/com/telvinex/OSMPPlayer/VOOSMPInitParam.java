/*
 * Stand-in for the video player engine's init parameters (the engine is not available).
 */
package com.telvinex.OSMPPlayer;

import android.content.Context;

public class VOOSMPInitParam {
    private Context context;
    private String libraryPath;

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setLibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
    }
}
