/*
 * Inflates the profile wizard page whose switch says whether opening the new profile asks for its
 * PIN; the OK button hands the switch state to ProfileWizardActivity and moves to the next step.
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
 * Wizard page that asks whether opening the new profile needs its PIN. The switch starts on; the
 * choice is saved when the user goes on.
 */
public class WizardAccessFragment extends Fragment {

    public static WizardAccessFragment newInstance() {
        return new WizardAccessFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_access_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final CompoundButton pinProtected = (CompoundButton) view.findViewById(R.id.choice);
        // The switch is set on only at first creation; after recreation it keeps the state the
        // platform restored.
        if (savedInstanceState == null) {
            pinProtected.setChecked(true);
        }
        view.findViewById(R.id.action_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the hosting activity to be ProfileWizardActivity; the choice
                // is saved before showNextStep so that the next step already has it.
                ProfileWizardActivity activity = (ProfileWizardActivity) getActivity();
                activity.saveIsPinProtected(pinProtected.isChecked());
                activity.showNextStep();
            }
        });
    }
}
