/*
 * Reads the battery from the sticky battery-changed broadcast and turns it into percent charge and
 * plug state. Passing a null receiver to registerReceiver returns that broadcast without
 * registering anything. The package-private acquire(Intent) does the conversion, so it can be
 * called with any battery intent.
 */
package com.norvavo.android.conditions.power;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.norvavo.android.protocol.JsonUtils;

import org.json.JSONObject;

/**
 * The battery: charge in percent, whether and how it is plugged in.
 */
public class PowerCondition {

    private final Context context;
    JSONObject condition = new JSONObject();

    public PowerCondition(Context context) {
        this.context = context;
    }

    public void acquire() {
        acquire(context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
    }

    void acquire(Intent battery) {
        JSONObject json = new JSONObject();
        // With no sticky broadcast the snapshot is an empty object.
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // Example: level 45 of scale 200 gives 45 * 100 / 200 = 22, because integer division
            // truncates. A missing level, or a scale of 0 or less, gives -1.
            JsonUtils.safePut(json, "battery_level", level >= 0 && scale > 0 ? level * 100 / scale : -1);
            JsonUtils.safePut(json, "plugged", plugged != 0 ? "yes" : "no");
            // The comparisons are exact, so any other value maps to "none", including a
            // combination of plug types. In that case "plugged" can be "yes" while plug_type is
            // "none".
            JsonUtils.safePut(json, "plug_type", plugged == BatteryManager.BATTERY_PLUGGED_AC ? "ac"
                    : plugged == BatteryManager.BATTERY_PLUGGED_USB ? "usb"
                    : plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS ? "wireless" : "none");
        }
        condition = json;
    }

    public JSONObject toJson() {
        return condition;
    }
}
