/*
 * Keeps the report's step list in sync with one StepView; attach registers the watcher as the
 * view's text and focus listener. Typing in the trailing blank row appends an entry, and edits in
 * other rows overwrite theirs. An emptied row that is not last is removed when it loses focus.
 * UiOperations callbacks tell the container to redraw.
 */
package com.norvavo.android.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.messages.Report;

import ext.javax.inject.Inject;

public class StepsTextWatcher implements TextWatcher, View.OnFocusChangeListener {

	@Inject Report report;
	StepsAdapter stepsAdapter;
	StepView stepView;
	UiOperations stepsContainer;
	private StepsTextWatcher(StepView stepView, StepsAdapter stepsAdapter, UiOperations stepsContainer) {
		this.stepView = stepView;
		this.stepsAdapter = stepsAdapter;
		this.stepsContainer = stepsContainer;
		DaggerInjector.get().inject(this);
		stepView.addTextChangedListener(this);
		stepView.setOnFocusChangeListener(this);
	}
	
	public static StepsTextWatcher attach(StepView stepView, StepsAdapter stepsAdapter, UiOperations stepsContainer) {
		return new StepsTextWatcher(stepView, stepsAdapter, stepsContainer);
	}
	
	int getPosition() {
		return stepView.getPosition();
	} 
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// if row is last - add new step to the model
		if (stepsAdapter.isLast(getPosition()) && !TextUtils.isEmpty(s)) {
			// Appending makes this row a real entry and refreshViews adds a new blank row.
			// Example: with size 2, typing "x" in row 2 appends "x", and the set below then writes
			// "x" again at index 2.
			report.actionPerformed.add(s.toString());
			stepsContainer.refreshViews();
		} 
		
		// store the edited text in the model
		if (getPosition() < report.actionPerformed.size()) {
			report.actionPerformed.set(getPosition(), s.toString());
		}

		// Refreshes when the text becomes empty or reaches one character, the points where
		// neighbouring rows' add-after buttons can change.
		if (TextUtils.isEmpty(s) || s.length() == 1) {
			stepsContainer.refreshViews();
		}
		
		stepView.updateAddButton(stepsAdapter);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// an empty step that is not the last one lost focus - remove it
		if (!hasFocus && !stepsAdapter.isLast(getPosition()) && 
				TextUtils.isEmpty(report.actionPerformed.get(getPosition()))) {
			// The model entry and the view are removed at the same index, then refreshViews
			// renumbers the remaining rows.
			report.actionPerformed.remove(getPosition());
			stepsContainer.removeViewAt(getPosition());
			stepsContainer.refreshViews();
		}

		// Runs whether or not a row was removed, so the container always hears about focus
		// changes.
		stepsContainer.propagateFocus(hasFocus);
	}

	/**
	 * Implemented by the container that holds the StepView rows.
	 */
	public static interface UiOperations {
		void removeViewAt(int pos);
		void refreshViews();
		void propagateFocus(boolean hasFocus);
		void addStepAfter(int pos);
	}
	
}
