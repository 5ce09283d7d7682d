/*
 * Builds the views for a report's attachments, with an optional "add" tile at position 0. The tile
 * appears only while operations accept new attachments and the report is below its limit. That
 * same test shifts both the count and the position-to-item mapping by one. Every getView call
 * inflates a new view.
 */
package com.norvavo.android.ui;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.messages.Report;

@SuppressLint("ViewHolder")
public class ScreenshotsAdapter {

	final LayoutInflater inflater;
	final Report report;
	private Report.Operations operations;

	public ScreenshotsAdapter(Report report, Report.Operations operations) {
		this.report = report;
		this.inflater = DaggerInjector.get().getLayoutInflater();
		this.operations = operations;
	}

	/**
	 * Re-evaluated on every call, so the count and the mapping follow the report's current size.
	 */
	private boolean showAddButton() {
		return operations.addsNewAttachments() && report.isBelowLimit();
	}
	
	public int getCount() {
		return report.getSize() + (showAddButton() ? 1 : 0);
	}
	
	public View getView(int pos, View view, ViewGroup parent) {
		if (showAddButton() && pos == 0) {
			// The recycled view argument is never reused, which is what the ViewHolder lint
			// suppression covers.
			View rv = inflater.inflate(R.layout.applause_problem_add_screenshot, parent, false);
			rv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					operations.onAddButtonClicked();
				}
			});
			return rv;
		} else {
			// Example: with the tile shown, pos 0 is the tile and pos 1 maps to item 0; without
			// it, pos 1 maps to item 1.
			int screenshotPos = showAddButton() ? pos - 1 : pos;
			ScreenshotElementView elementView = (ScreenshotElementView) inflater.inflate(R.layout.applause_screenshot_element, parent, false);
			elementView.setReportItem(report.getItem(screenshotPos));
			elementView.setReportOperations(operations);
			return elementView;
		}
	}
}
