/*
 * Shows a seek bar that lets the user pick a Severity for the shared report, with a text label
 * that follows the choice. onCreate injects report. onCreateView inflates the views, computes
 * pointsPerStep and places the thumb at the report's current severity. While the thumb is dragged,
 * onProgressChanged maps progress to the nearest severity and restyles the bar and label. On
 * release, normalizeProgress snaps the thumb to that severity's exact position and writes it to
 * report.severity.
 */
package com.norvavo.android.ui;

import android.app.Fragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.messages.Report;
import com.norvavo.android.protocol.model.Severity;

import ext.javax.inject.Inject;

public class ProblemSeverityFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    @Inject Report report;
    SeekBar severitySeekBar;
    TextView severityTextView;
    /**
     * Seek-bar progress points between two neighbouring severities; it must be set before any
     * progress is converted to or from a severity.
     */
    float pointsPerStep;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DaggerInjector.get().inject(this);

    }

    @Override public View onCreateView(LayoutInflater inflater,
            final ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.applause_problem_severity_fragment, container,
                false);

        severitySeekBar = (SeekBar) fragmentView.findViewById(R.id.applause_problem_severity_seekbar);
        severitySeekBar.setOnSeekBarChangeListener(this);

        severityTextView = (TextView) fragmentView.findViewById(R.id.applause_problem_severity_textview);
        // The seek bar's range divided by the gaps between severities, e.g. max 100 with five
        // severities gives 100 / 4 = 25 points per step. It is computed before
        // setupTextViewAndProgress, which multiplies by it.
        pointsPerStep = (float) severitySeekBar.getMax() / (Severity.values().length - 1);

        setupTextViewAndProgress(report.severity);
        return fragmentView;
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // approximate severity given the progress
        Float approxProgress = (float) Math.round(progress / pointsPerStep);
        // For example, progress 60 / 25 = 2.4 rounds to 2, so fromInt(2) is styled; this path only
        // restyles and never writes report.severity.
        Severity newSeverity = Severity.fromInt(approxProgress.intValue());
        updateProgress(newSeverity);
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing the thumb is the point where the choice is snapped and committed.
        normalizeProgress(seekBar.getProgress());
    }

    void setupTextViewAndProgress(Severity severity) {
        // The thumb position is the severity value times the step size, truncated to int, e.g.
        // value 3 at 25 points per step gives 75.
        int progressPoints = Float.valueOf(severity.getValue() * pointsPerStep).intValue();
        severitySeekBar.setProgress(progressPoints);
        severityTextView.setText(severity.getLabelRes());
        updateProgress(severity);
    }

    void normalizeProgress(int progress) {
        // approximate severity given the progress
        Float approxProgress = (float) Math.round(progress / pointsPerStep);
        Severity newSeverity = Severity.fromInt(approxProgress.intValue());

        // calculate normalized progress
        int newProgress = Float.valueOf(newSeverity.getValue() * pointsPerStep).intValue();

        // With 25 points per step, a release at 60 maps to severity 2 and the thumb moves to 50.
        severitySeekBar.setProgress(newProgress);

        // This is the only place the fragment writes the chosen severity back into the shared
        // report.
        report.severity = newSeverity;
        updateProgress(newSeverity);
    }

    void updateProgress(Severity severity) {
        // To re-set the bounds of the new drawable we need to know the previous bounds.
        Rect oldBounds = severitySeekBar.getProgressDrawable().getBounds();

        // actually set the new drawable
        severitySeekBar.setProgressDrawable(severity.getProgressDrawable());

        // setting a new drawable resets its bounds so we need to set it to the previous bounds
        severitySeekBar.getProgressDrawable().setBounds(oldBounds);

        // The thumb, text color and label all follow the severity, so they stay in step with the
        // progress drawable.
        severitySeekBar.setThumb(severity.getThumbDrawable());
        severityTextView.setTextColor(severity.getTextColor());
        severityTextView.setText(severity.getLabelRes());
    }
}
