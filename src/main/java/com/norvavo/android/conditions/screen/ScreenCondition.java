/*
 * Collects a snapshot of the display as a JSON object. acquire reads size, density and orientation
 * from the resources and the interactive state from the power service. toJson then returns that
 * snapshot.
 */
package com.norvavo.android.conditions.screen;

import android.content.Context;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import com.norvavo.android.protocol.JsonUtils;

import org.json.JSONObject;

/**
 * The screen: size in pixels, density, orientation and whether it is on.
 */
public class ScreenCondition {

    private final Context context;
    /**
     * Starts as an empty object, so toJson called before acquire returns an empty object.
     */
    JSONObject condition = new JSONObject();

    public ScreenCondition(Context context) {
        this.context = context;
    }

    public void acquire() {
        JSONObject json = new JSONObject();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        JsonUtils.safePut(json, "width", metrics.widthPixels);
        JsonUtils.safePut(json, "height", metrics.heightPixels);
        JsonUtils.safePut(json, "density_dpi", metrics.densityDpi);
        int orientation = context.getResources().getConfiguration().orientation;
        JsonUtils.safePut(json, "orientation",
                orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // When the power service is unavailable, the screen_on key is simply left out of the
        // object.
        if (powerManager != null) {
            JsonUtils.safePut(json, "screen_on", powerManager.isInteractive() ? "yes" : "no");
        }
        // The field is replaced as a whole only after every key is put.
        condition = json;
    }

    public JSONObject toJson() {
        return condition;
    }
}
