package com.norvavo.android.protocol.model;

import com.norvavo.android.inject.DaggerInjector;

/**
 * A message the server shows at start.
 */
public class SplashMessage {

    public SplashMessage() {
        DaggerInjector.get().inject(this);
    }
}
