/*
 * Edits the list of "action performed" steps kept in the shared Report, showing one StepView row
 * per step inside a LinearLayout. onCreate injects the Report and prepares the adapter and the two
 * label colours; onCreateView binds the container and the label. onResume drops empty steps from
 * the report and rebuilds the rows. Rows call back through the UiOperations methods to insert a
 * step, remove a row or recolour the label, and inserting a step ends in refreshViews.
 */
package com.norvavo.android.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norvavo.android.R;
import com.norvavo.android.dialog.LoginDialogLabelWatcher;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.messages.Report;

import ext.javax.inject.Inject;

public class ProblemActionPerformedFragment extends Fragment implements StepsTextWatcher.UiOperations {

    @Inject Report report;

    LinearLayout stepsContainer;
    MagicLabel label;
    LoginDialogLabelWatcher labelWatcher;
    StepsAdapter stepsAdapter;

    int labelColor;
    int labelFocusedColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DaggerInjector.get().inject(this);
        stepsAdapter = new StepsAdapter();
        labelColor = getResources().getColor(R.color.applause_report_problem_label_color);
        labelFocusedColor = getResources().getColor(R.color.applause_report_problem_label_color_focused);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.applause_problem_action_performed_fragment, container, false);
        stepsContainer = root.findViewById(R.id.applause_steps_container);
        label = root.findViewById(R.id.applause_problem_action_performed_label);
        labelWatcher = new LoginDialogLabelWatcher(label);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        report.cleanupEmptyActionsPerformed();
        refreshViews();
    }

    @Override
    public void refreshViews() {
        // Each existing child is passed to the adapter as the old view for its position, so rows
        // are refreshed in place; only positions beyond the current child count get a new row that
        // is wired up and added.
        for ( int i = 0; i < stepsAdapter.getCount(); i++) {
            View oldView = stepsContainer.getChildAt(i);
            final StepView newView = (StepView) stepsAdapter.getView(i, oldView, stepsContainer);
            newView.setUiOperatios(this);
            // Removing before adding keeps the label watcher on the first row only, even after
            // rows shift, and stops it being registered twice on the same row.
            newView.removeTextChangedListener(labelWatcher);
            if ( i == 0 )
                newView.addTextChangedListener(labelWatcher);

            if (oldView == null) {
                StepsTextWatcher.attach(newView, stepsAdapter, this);
                stepsContainer.addView(newView, i);
            }
            newView.updateAddButton(stepsAdapter);
        }
        // Trims rows left over once the adapter has fewer entries than there are children, e.g. 4
        // children and 3 steps removes the last child.
        while (stepsContainer.getChildCount() > stepsAdapter.getCount())
            stepsContainer.removeViewAt(stepsContainer.getChildCount() - 1);
        // The label is shown only when the first step holds text and the label is still invisible,
        // so an empty first step leaves it hidden.
        if ( report.actionPerformed.size() > 0
          && !TextUtils.isEmpty(report.actionPerformed.get(0))
          && label.getVisibility() == View.INVISIBLE)
            label.show();
    }

    @Override
    public void removeViewAt(int i) {
        stepsContainer.removeViewAt(i);
    }

    @Override
    public void propagateFocus(boolean focused) {
        label.setTextColor(focused ? labelFocusedColor : labelColor);
    }

    @Override
    public void addStepAfter(int i) {
        // Inserts an empty step right after position i, e.g. i = 0 puts it at index 1 and pushes
        // the old second step to index 2; refreshViews then redraws the rows.
        report.actionPerformed.add(i+1, "");
        refreshViews();
    }
}
