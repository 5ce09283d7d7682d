package com.norvavo.android.protocol;

/**
 * A request body: the JSON text sent to a target.
 */
public interface Request {
    String toJson();
}
