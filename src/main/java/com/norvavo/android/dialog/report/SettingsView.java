/*
 * Builds a vertical list of read-only text rows for the report dialog: always the logged-in user's
 * name, then the current test cycle's name when that cycle is valid.
 */
package com.norvavo.android.dialog.report;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.session.TestCycle;

/**
 * The report dialog's settings part: who is logged in and under which test cycle reports go.
 */
public class SettingsView extends LinearLayout {

    public SettingsView(Context context) {
        super(context);
        // The component's settingsViewMembersInjector is the no-op one, so this call only checks
        // that the view is not null and sets no fields.
        DaggerInjector.get().inject(this);
        setOrientation(VERTICAL);
        TextView user = new TextView(context);
        user.setText(context.getString(R.string.applause_settings_user,
                DaggerInjector.get().getAuthStorage().getUsername()));
        addView(user);
        // The cycle is looked up once, in the constructor, so the row does not change if the
        // current test cycle changes while the view is alive.
        TestCycle testCycle = DaggerInjector.get().getDbInterface().getCurrentTestCycle();
        // When the cycle is not valid, no second row is added and the view holds only the user
        // row.
        if (testCycle.isValid()) {
            TextView cycle = new TextView(context);
            cycle.setText(context.getString(R.string.applause_report_attachments_test_cycle_label, testCycle.getName()));
            addView(cycle);
        }
    }
}
