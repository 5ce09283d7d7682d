/*
 * Shows a list of test cycle names. A tap stores the chosen cycle through the database interface
 * and closes the dialog. setTestCycles must be called before showing, or the list has no adapter.
 */
package com.norvavo.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.session.TestCycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the tester choose the test cycle the reports go under; the choice is kept with the
 * sessions, whose packets then carry it.
 */
public class TestCycleDialog extends ApplauseDialog implements AdapterView.OnItemClickListener {

    final ListView list;
    /**
     * A private copy of the cycles, kept in the same order as the adapter's names, so a tapped
     * position finds its cycle.
     */
    final List<TestCycle> testCycles = new ArrayList<>();

    public TestCycleDialog(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(R.string.applause_test_cycle_title);
        title.setTextSize(20);
        content.addView(title);
        list = new ListView(context);
        list.setOnItemClickListener(this);
        content.addView(list);
        setContentView(content);
    }

    public void setTestCycles(List<TestCycle> testCycles) {
        // Clearing first makes a repeated call replace the cycles rather than append to them.
        this.testCycles.clear();
        this.testCycles.addAll(testCycles);
        List<String> names = new ArrayList<>();
        for (TestCycle testCycle : testCycles) {
            names.add(testCycle.getName());
        }
        // A new adapter is set on each call, so the rows always match the current copy.
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position indexes the copied cycles; for example, tapping the third row stores
        // testCycles.get(2).
        DaggerInjector.get().getDbInterface().updateTestCycle(testCycles.get(position));
        dismiss();
    }
}
