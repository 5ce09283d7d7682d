/*
 * Shows an edit field for the report's description and keeps the injected Report in step with it.
 * onCreate injects the report, onCreateView builds the view, registers both text listeners and
 * fills the field from report.description, and afterTextChanged writes each edit back. Injection
 * must happen before the view is created, because onCreateView reads report.description.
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
import com.norvavo.android.logic.ContextualFeedbackReceiver;
import com.norvavo.android.messages.Report;

import ext.javax.inject.Inject;

/**
 * The feedback screen's description part: every edit is copied into the report's description.
 * Contextual feedback may bring its own hint for the field (extra HINT).
 */
public class FeedbackDescriptionFragment extends Fragment implements TextWatcher {

    @Inject Report report;

    EditText editText;
    MagicLabel label;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DaggerInjector.get().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.applause_feedback_description_fragment, container, false);
        label = (MagicLabel) root.findViewById(R.id.applause_feedback_description_label);
        editText = (EditText) root.findViewById(R.id.applause_feedback_description_edittext);

        Bundle extras = getActivity().getIntent().getExtras();
        // Both null checks matter: an intent without extras, or extras without HINT, keeps the
        // layout's own hint and label.
        if (extras != null && extras.getString(ContextualFeedbackReceiver.HINT) != null) {
            editText.setHint(extras.getString(ContextualFeedbackReceiver.HINT));
            label.setText(extras.getString(ContextualFeedbackReceiver.HINT));
        }
        editText.addTextChangedListener(new LoginDialogLabelWatcher(label));
        editText.addTextChangedListener(this);
        // setText runs after both listeners are added, so restoring the stored description also
        // fires afterTextChanged, which writes the same text back, and notifies the label watcher.
        editText.setText(report.description);
        return root;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        report.description = s.toString();
    }
}
