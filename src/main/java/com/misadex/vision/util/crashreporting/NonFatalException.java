/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.misadex.vision.util.crashreporting;

public class NonFatalException extends Exception {

    public NonFatalException(String message) {
        super(message);
    }
}
