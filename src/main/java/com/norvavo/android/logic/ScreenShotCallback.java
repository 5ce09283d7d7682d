package com.norvavo.android.logic;

/**
 * Told the path of a screenshot once it is taken. NULL ignores it.
 */
public interface ScreenShotCallback {

    ScreenShotCallback NULL = new ScreenShotCallback() {
        @Override
        public void screenShotTaken(String path) {
        }
    };

    void screenShotTaken(String path);
}
