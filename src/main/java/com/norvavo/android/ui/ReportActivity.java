/*
 * Base for the report screens: subclasses supply layout, title, theme and menu ids and the send
 * action. onCreate applies the theme before super.onCreate and closes the screen if the injector
 * is not ready. Otherwise it injects navigationCenter, takes the shared report and bitmap cache
 * from the injector, then sets the content and title. The options menu handles send, discard and a
 * cellular-upload toggle. The toggle is removed when ACCESS_WIFI_STATE is not granted, and
 * attaching is removed once the report is no longer below its limit. The static startActivity
 * helpers launch a screen; if it is missing from the manifest, they log, show a toast and enable
 * the shake detector.
 */
package com.norvavo.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.messages.Report;
import com.norvavo.android.navigation.NavigationCenter;
import com.norvavo.android.ui.util.SmallBitmapCache;

import ext.javax.inject.Inject;

public abstract class ReportActivity extends Activity implements View.OnFocusChangeListener {
    public final static String STATE_MESSAGE = "message";
    public static final String TAG = "ReportActivity";

    protected SmallBitmapCache bitmapCache;
    protected Report report;
    @Inject protected NavigationCenter navigationCenter;

    protected static void startActivity(Context context, Class<? extends Activity> activityClass) {
        startActivity(context, activityClass, new Bundle());
    }

    protected static void startActivity(Context context, Class<? extends Activity> activityClass, Bundle bundle) {
        Intent intent = new Intent(context, activityClass);
        // NEW_TASK lets a context that is not an Activity start the screen. SINGLE_TOP reuses an
        // instance already on top instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtras(bundle);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A screen missing from the manifest is reported to the user instead of crashing, and
            // the shake detector is enabled.
            String message = context.getString(R.string.applause_wrong_manifest, activityClass.getSimpleName());
            LibLog.d("APPLAUSE", message);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            DaggerInjector.get().getShakeDetector().enable();
        }
    }

    /**
     * @return the layout id for this activity
     */
    abstract int getLayoutId();

    /**
     * @return the title for this activity
     */
    abstract int getTitleId();

    /**
     *
     * @return id of theme for current activity
     */
    abstract int getThemeId();

    /**
     * @return the menu ID for this activity
     */
    abstract int getMenuId();

    @Override
    protected void onCreate(Bundle savedState) {
        // The theme must be set before super.onCreate so the window is built with it.
        setTheme(getThemeId());
        super.onCreate(savedState);

        // Without a ready injector there is no report or navigation to work with, so the screen
        // closes before DaggerInjector.get() is used.
        if (!DaggerInjector.isReady()) {
            finish();
            return;
        }

        DaggerInjector.get().inject(this);

        // The report comes from the injector rather than from this activity, so every screen that
        // reads it edits the same report.
        report = DaggerInjector.get().getReport();
        bitmapCache = DaggerInjector.get().getSmallBitmapCache();

        setContentView(getLayoutId());
        setTitle(getTitleId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The menu is rebuilt on every resume, so the toggle and the attach item reflect the
        // current preference and report size.
        invalidateOptionsMenu();
    }

    abstract void sendReport();

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.applause_send_report) {
            sendReport();
            return true;
        } else if (item.getItemId() == R.id.applause_discard_report) {
            // Discard empties the shared report before the screen closes.
            report.clear();
            finish();
            return true;
        } else if (item.getItemId() == R.id.applause_wifi_only_report) {
            toggleWifiOnly(item);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void toggleWifiOnly(MenuItem item) {
        // Checked means upload over cellular is allowed; the stored preference takes the new
        // checked state.
        item.setChecked(!item.isChecked());
        DaggerInjector.get().getPreferencesStore().setUploadViaCellular(item.isChecked());
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getMenuId(), menu);
        modifyOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * helper method that will disable/hide options on menu based on the current state of the
     * application
     *
     * @param menu the menu that we will be modifying
     */
    void modifyOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.applause_wifi_only_report);
        if (item != null) {
            boolean manifestAllowsToggling =
                    DaggerInjector.get().getManifestProvider().hasPermission(Manifest.permission.ACCESS_WIFI_STATE);
            boolean cellularAllowed = DaggerInjector.get().getPreferencesStore().uploadViaCellular();

            // Without the permission the toggle is removed outright rather than shown disabled.
            if (!manifestAllowsToggling) {
                menu.removeItem(item.getItemId());
            } else {
                item.setChecked(cellularAllowed);
            }
        }

        MenuItem attachMenuItem = menu.findItem(R.id.applause_attach_file);
        // The attach item stays only while the report is still below its limit.
        if (attachMenuItem != null && !report.isBelowLimit()) {
            menu.removeItem(attachMenuItem.getItemId());
        }
    }

    /**
     * When the user clicks off the EditText field, we should collapse the soft input
     */
    @Override public void onFocusChange(View fieldBeingLeft, boolean hasFocus) {
        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(fieldBeingLeft.getWindowToken(), 0);
        }
    }

}
