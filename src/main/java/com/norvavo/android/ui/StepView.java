/*
 * One numbered row of a step list, made of an edit field, a position label and an "add after"
 * button. setPosition drives the label, shown one-based, and the hint. Focus changes on the edit
 * field pass through onFocusChange here, which recolours the label before calling the outside
 * listener. The add-after button asks uiOperations to insert a step after this row, so
 * setUiOperatios must run before it is tapped.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvavo.android.R;

public class StepView extends FrameLayout implements View.OnFocusChangeListener {

	EditText editText;
	TextView textView;
	TextView addAfterButton;
	/**
	 * Stays -1 until setPosition is called.
	 */
	int position = -1;
	OnFocusChangeListener listener;
	
	int labelColor;
	int labelFocusedColor;
	
	StepsTextWatcher.UiOperations uiOperations;
	
	public StepView(Context context) {
		super(context);
	}

	public StepView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StepView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getPosition() {
		return position;
	}
	
	/**
	 * Needs onFinishInflate to have run first. Example: position 0 shows "1" with the first-step
	 * hint, and position 2 shows "3" with the follow-up hint.
	 */
	public void setPosition(int position) {
		this.position =  position;
		this.textView.setText(String.valueOf(position + 1));
		if (position == 0) {
			this.editText.setHint(R.string.applause_problem_action_performed_label);
		} else {
			this.editText.setHint(R.string.applause_problem_action_performed_hint_more);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		editText = (EditText) findViewById(R.id.applause_problem_action_performed_edittext);
		textView = (TextView) findViewById(R.id.applause_problem_action_performed_position);
		addAfterButton = (TextView) findViewById(R.id.applause_problem_action_performed_add_after);
		
		addAfterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddAfterButtonClicked();
			}
		});
		
		// Both colours are read once at inflate time and reused by onFocusChange.
		labelColor = getResources().getColor(R.color.applause_report_problem_label_color);
		labelFocusedColor = getResources().getColor(R.color.applause_report_problem_label_color_focused);
	}
	
	private void onAddAfterButtonClicked() {
		uiOperations.addStepAfter(getPosition());
	}

	public String getText() {
		return editText.getText().toString();
	}

	public void setText(String text) {
		editText.setText(text);
	}
	
	public void removeTextChangedListener(TextWatcher watcher) {
		editText.removeTextChangedListener(watcher);
	}
	
	public void addTextChangedListener(TextWatcher watcher) {
		editText.addTextChangedListener(watcher);
	}
	
	public void showAddAfterButton(boolean show) {
		addAfterButton.setVisibility(show? View.VISIBLE : View.GONE);
	}

	/**
	 * The listener is stored rather than set on the frame, and the edit field reports its focus to
	 * this view, which forwards it. Focus of the frame itself is therefore not reported.
	 */
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		this.listener = listener;
		this.editText.setOnFocusChangeListener(this);
	}

	/**
	 * The button is shown only when this row is not last, the next row has text, and this row has
	 * text. Example: entries ["a","b"] give 3 rows; row 0 shows it, while row 1 hides it because
	 * getItem(2) is null.
	 */
	public void updateAddButton(StepsAdapter stepsAdapter) {
		if (stepsAdapter.isLast(getPosition())) { // if last don't add button to it
			showAddAfterButton(false);
		} else {
			if (stepsAdapter.isEmpty(getPosition() + 1)) { // if next is empty don't add button
				showAddAfterButton(false);
			} else {
				if (!TextUtils.isEmpty(getText())) { // only if text is not empty
					showAddAfterButton(true);
				} else {
					showAddAfterButton(false);
				}
			}
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only the label colour depends on focus; the forward to listener happens even when no
		// watcher is attached, as long as one was set.
		textView.setTextColor(hasFocus ? labelFocusedColor : labelColor);
		if (listener != null) {
			listener.onFocusChange(v, hasFocus);
		}
	}

	public void setUiOperatios(StepsTextWatcher.UiOperations uiOperations) {
		this.uiOperations = uiOperations;
	}

}
