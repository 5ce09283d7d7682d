/*
 * Shows the report's attachments in a HorizontalList and, when the current test cycle is valid, a
 * label with its name. onAttach takes the hosting activity as Report.Operations, and each new
 * ScreenshotsAdapter gets it along with the report. While resumed, the fragment is registered with
 * the report as a ScreenshotDoneCallback. Each refresh builds a fresh adapter on the UI thread.
 */
package com.norvavo.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.instrumentations.ScreenshotDoneCallback;
import com.norvavo.android.messages.Report;
import com.norvavo.android.session.TestCycle;

import ext.javax.inject.Inject;

public class ProblemAttachmentsFragment extends Fragment implements ScreenshotDoneCallback
{
    @Inject Report report;

    HorizontalList horizontalListView;
    TextView testCycleTextView;

    Report.Operations operations;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DaggerInjector.get().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.applause_report_preview_fragment, container, false);
        horizontalListView = rootView.findViewById(R.id.applause_report_attachments_list);
        testCycleTextView = (TextView) rootView.findViewById(R.id.applause_report_test_cycle_name);
        TestCycle testCycle = DaggerInjector.get().getDbInterface().getCurrentTestCycle();
        // The cycle label is made visible and filled only for a valid cycle; otherwise it keeps
        // the visibility set in the layout.
        if(testCycle.isValid()) {
            testCycleTextView.setVisibility(View.VISIBLE);
            testCycleTextView.setText(getString(R.string.applause_report_attachments_test_cycle_label, testCycle.getName()));
        }
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshing once before registering makes the list reflect changes made while the
        // fragment was paused.
        refresh(null);
        report.register(this);
    }

    @Override
    public void onPause()
    {
        // Unregistering here pairs with the registration in onResume.
        report.unregister(this);
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // Report.Operations; ProblemActivity implements it.
        operations = (Report.Operations) activity;
    }

    @Override
    public void refresh(String message)
    {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so refresh works from
        // any thread; the message argument is unused.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                horizontalListView.setAdapter(new ScreenshotsAdapter(report, operations));
            }
        });

    }
}
