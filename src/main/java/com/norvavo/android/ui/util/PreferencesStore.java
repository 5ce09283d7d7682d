/*
 * Keeps one flag in a preferences file whose name ends with the application's API key, so each key
 * has its own settings. Reads are synchronous; writes are queued on the given executor.
 */
package com.norvavo.android.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvavo.android.common.AppInfo;

import java.util.concurrent.ExecutorService;

/**
 * The tester's settings, kept per application: whether attachments may go over cellular data.
 * Writes run on the executor.
 */
public class PreferencesStore {

    static final String UPLOAD_VIA_CELLULAR = "upload_via_cellular";

    private final SharedPreferences preferences;
    private final ExecutorService executorService;

    public PreferencesStore(Context context, AppInfo appInfo, ExecutorService executorService) {
        this.preferences = context.getSharedPreferences("com.norvavo.android.preferences." + appInfo.getApiKey(),
                Context.MODE_PRIVATE);
        this.executorService = executorService;
    }

    public boolean uploadViaCellular() {
        // Reads as false until a value has been written.
        return preferences.getBoolean(UPLOAD_VIA_CELLULAR, false);
    }

    public void setUploadViaCellular(final boolean enabled) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // commit writes synchronously, here on the executor's thread; a read made before
                // this task runs still sees the old value.
                preferences.edit().putBoolean(UPLOAD_VIA_CELLULAR, enabled).commit();
            }
        });
    }
}
