/*
 * Collects memory, free data-partition space, uptime and locale into one JSON object, which toJson
 * returns after acquire has run.
 */
package com.norvavo.android.conditions.system;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import com.norvavo.android.protocol.JsonUtils;

import org.json.JSONObject;

/**
 * The system: memory, free storage, uptime and locale.
 */
public class SystemCondition {

    private final Context context;
    JSONObject condition = new JSONObject();

    public SystemCondition(Context context) {
        this.context = context;
    }

    public void acquire() {
        JSONObject json = new JSONObject();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without the activity service, all three memory keys are omitted, while storage, uptime
        // and locale are still written.
        if (activityManager != null) {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memory);
            // Both memory values are byte counts taken from the MemoryInfo that getMemoryInfo
            // filled in on the line before.
            JsonUtils.safePut(json, "memory_available", memory.availMem);
            JsonUtils.safePut(json, "memory_total", memory.totalMem);
            JsonUtils.safePut(json, "memory_low", memory.lowMemory ? "yes" : "no");
        }
        // The free space is measured on the data directory's file system only, not on external
        // storage.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        JsonUtils.safePut(json, "storage_available", stat.getAvailableBytes());
        // Uptime is given in whole seconds since boot, counting deep sleep. Integer division
        // truncates, so 90500 ms becomes 90.
        JsonUtils.safePut(json, "uptime", SystemClock.elapsedRealtime() / 1000);
        // Only the first locale of the configuration's list is reported.
        JsonUtils.safePut(json, "locale", context.getResources().getConfiguration().getLocales().get(0).toString());
        condition = json;
    }

    public JSONObject toJson() {
        return condition;
    }
}
