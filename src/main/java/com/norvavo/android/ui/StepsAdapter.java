/*
 * Maps the report's list of performed actions onto StepView rows. There is always one row more
 * than entries, and the trailing row is the blank one for typing a new step. The constructor
 * injects layoutInflater and report, so DaggerInjector must be ready before construction.
 */
package com.norvavo.android.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.messages.Report;

import ext.javax.inject.Inject;

public class StepsAdapter {

	@Inject LayoutInflater layoutInflater;
	@Inject Report report;
	
	public StepsAdapter() {
		DaggerInjector.get().inject(this);
	}
	
	public int getCount() {
		// Example: 2 entries give 3 rows, positions 0 to 2, and isLast(2) is true.
		return report.actionPerformed.size() + 1;
	}
	
	public boolean isEmpty(int pos) {
		return TextUtils.isEmpty(getItem(pos));
	}
	
	private String getItem(int pos) {
		// Positions past the list, including the trailing row, return null, so isEmpty reports
		// them as empty.
		if (pos < report.actionPerformed.size()) {
			return report.actionPerformed.get(pos);
		} else {
			return null;
		}
	}

	public boolean isLast(int pos) {
		return pos == getCount() - 1;
	}

	public View getView(int position, View view, ViewGroup parent) {
		// A recycled view is reused as is and must be a StepView.
		StepView rv = (StepView) view;
		
		if (rv == null) {
			rv = (StepView) layoutInflater.inflate(R.layout.applause_problem_action_performed_step, parent, false);
		}
		
		rv.setPosition(position);

		if (position < report.actionPerformed.size()) {
			String currentValue = report.actionPerformed.get(position);
			// Text is set only when it differs, because setting an EditText's text fires its
			// attached text watchers even for an identical value.
			if (!rv.getText().equals(currentValue)) {
				rv.setText(currentValue);
			}
		}
		
		return rv;
	}
	
}
