/*
 * Keeps a text field in step with the shared report's description and shows a label above it.
 * onCreate injects report and loads the normal and focused label colors. onCreateView attaches a
 * LoginDialogLabelWatcher and this fragment as text watchers, then seeds the field from
 * report.description. The focus listener switches the label between the two colors.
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

public class ProblemTitleFragment extends Fragment
        implements TextWatcher, View.OnFocusChangeListener {

    @Inject Report report;
    EditText editText;
    MagicLabel label;
    int labelColor;
    int labelFocusedColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DaggerInjector.get().inject(this);

        // Both colors are read once here, so onFocusChange only has to pick between them.
        labelColor = getResources().getColor(R.color.applause_report_problem_label_color);
        labelFocusedColor = getResources().getColor(R.color.applause_report_problem_label_color_focused);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.applause_problem_title_fragment, container, false);

        label = (MagicLabel) fragmentView.findViewById(R.id.applause_problem_title_label);
        editText = (EditText) fragmentView.findViewById(R.id.applause_problem_title_edittext);

        editText.addTextChangedListener(new LoginDialogLabelWatcher(label));
        editText.addTextChangedListener(this);
        // The text is set after both watchers are attached, so the initial text also passes
        // through them, and afterTextChanged writes the same value back into the report.
        editText.setText(report.description);

        editText.setOnFocusChangeListener(this);
        return fragmentView;
    }

    @Override public void onFocusChange(View view, boolean b) {
        // The focused color is used while the field holds focus, the normal color otherwise.
        label.setTextColor(b ? labelFocusedColor : labelColor);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override public void afterTextChanged(Editable editable) {
        // Each edit replaces the whole description with the field's current text.
        this.report.description = editable.toString();
    }
}
