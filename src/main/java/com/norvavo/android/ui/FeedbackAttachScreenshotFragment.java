/*
 * Shows a checkbox whose state is forwarded to the host activity's showPreview, so checking it
 * shows the screenshot preview and unchecking hides it.
 */
package com.norvavo.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.norvavo.android.R;

public class FeedbackAttachScreenshotFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    Toggle toggle;
    CheckBox checkBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.applause_feedback_attach_screenshot_fragment, container, false);
        checkBox = (CheckBox) view.findViewById(R.id.applause_feedback_include_screenshot_check_box);
        checkBox.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        toggle.showPreview(checked);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement Toggle gets the no-op EMPTY instead, so checkbox changes
        // are ignored rather than throwing.
        try {
            toggle = (Toggle) activity;
        } catch (ClassCastException cast) {
            toggle = Toggle.EMPTY;
        }
    }

    public interface Toggle {
        void showPreview(boolean show);

        /**
         * Interface fields are implicitly static and final, so this single shared instance serves
         * every such host.
         */
        static final Toggle EMPTY = new Toggle() {
            @Override
            public void showPreview(boolean show) {
                //empty
            }
        };
    }


}
