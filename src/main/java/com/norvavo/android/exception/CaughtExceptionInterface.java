package com.norvavo.android.exception;

/**
 * Receives the exceptions the SDK reports as crashes. NULL drops them (before the SDK starts).
 */
public interface CaughtExceptionInterface {

    CaughtExceptionInterface NULL = new CaughtExceptionInterface() {
        @Override
        public void reportCrash(Throwable t) {
        }
    };

    void reportCrash(Throwable t);
}
