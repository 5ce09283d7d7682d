/*
 * Combines fresh GPS and cell snapshots into one object shaped {"gps":{...},"cell":{...}}.
 */
package com.norvavo.android.conditions.location;

import com.norvavo.android.protocol.JsonUtils;

import org.json.JSONObject;

/**
 * Where the device is: its last known position and its cell.
 */
public class LocationCondition {

    JSONObject condition = new JSONObject();

    public void acquire() {
        // Each acquire builds both helpers anew, which also runs their injection each time.
        GpsLocationCondition gps = new GpsLocationCondition();
        gps.acquire();
        CellLocationCondition cell = new CellLocationCondition();
        cell.acquire();
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "gps", gps.toJson());
        JsonUtils.safePut(json, "cell", cell.toJson());
        condition = json;
    }

    public JSONObject toJson() {
        return condition;
    }
}
