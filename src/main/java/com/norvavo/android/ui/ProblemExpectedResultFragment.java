/*
 * Edits the "expected result" text of the shared Report. The EditText is seeded from
 * report.expectedResult, and every edit is written back to it in afterTextChanged. A
 * LoginDialogLabelWatcher also tracks the text for the label, and focus changes switch the label
 * between the normal and focused colours loaded in onCreate.
 */
package com.norvavo.android.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norvavo.android.R;
import com.norvavo.android.dialog.LoginDialogLabelWatcher;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.messages.Report;

import ext.javax.inject.Inject;

public class ProblemExpectedResultFragment extends Fragment implements TextWatcher, View.OnFocusChangeListener {
    @Inject Report report;

    MagicLabel label;
    EditText editText;
    int labelColor;
    int labelFocusedColor;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DaggerInjector.get().inject(this);
        labelColor = getResources().getColor(R.color.applause_report_problem_label_color);
        labelFocusedColor = getResources().getColor(R.color.applause_report_problem_label_color_focused);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.applause_problem_expected_result_fragment, container, false);
        label = root.findViewById(R.id.applause_problem_expected_result_label);
        editText = root.findViewById(R.id.applause_problem_expected_result_edittext);
        // The watchers are attached before setText, so loading the stored text fires them too: the
        // label watcher sees the initial value, and afterTextChanged stores that same value back.
        editText.addTextChangedListener(new LoginDialogLabelWatcher(label));
        editText.addTextChangedListener(this);
        editText.setText(report.expectedResult);
        editText.setOnFocusChangeListener(this);
        return root;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // The full text is copied on every change, so report.expectedResult always matches the
        // field, becoming "" when it is cleared.
        report.expectedResult = s.toString();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Focus in uses the focused colour for the label; focus out goes back to the normal
        // colour.
        label.setTextColor(hasFocus ? labelFocusedColor : labelColor);
    }
}
