package com.norvavo.android.protocol;

import org.json.JSONObject;

/**
 * Something sent as a JSON object.
 */
public interface JsonModel {
    JSONObject toJson();
}
