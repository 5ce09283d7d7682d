/*
 * Shows one wizard page with a switch and an OK button. Pressing OK hands the switch's checked
 * state to the hosting ProfileWizardActivity and then asks that activity to advance. The fragment
 * keeps no state of its own, so the value passed on is whatever the switch shows at the moment of
 * the click.
 */
package com.misadex.vision.ui.wizard;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.misadex.vision.R;

/**
 * Wizard page that asks whether the new profile gets personal recommendations. The switch starts
 * off; the choice is saved when the user goes on.
 */
public class WizardRecommendationFragment extends Fragment {

    public static WizardRecommendationFragment newInstance() {
        return new WizardRecommendationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_recommendation_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The switch is looked up once and captured by the listener, which reads its live state on
        // each click.
        final CompoundButton recommendationsEnabled = (CompoundButton) view.findViewById(R.id.choice);
        view.findViewById(R.id.action_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This cast needs the fragment to be hosted by a ProfileWizardActivity; any other
                // host throws ClassCastException when OK is pressed.
                ProfileWizardActivity activity = (ProfileWizardActivity) getActivity();
                activity.saveRecommendationsEnabled(recommendationsEnabled.isChecked());
                activity.showNextStep();
            }
        });
    }
}
