/*
 * Shows the list of settings entries and passes each click on to the parent fragment, which has to
 * implement View.OnClickListener. On large devices it marks the current entry as checked and keeps
 * that id in the saved instance state, so the check survives a new view. The account-related and
 * debug entries are shown or hidden again on each resume.
 */
package com.misadex.vision.ui.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;

public class SettingsMenuFragment extends Fragment implements View.OnClickListener {

    /**
     * Key for mCurrentId in the saved instance state.
     */
    private static final String STATE_CURRENT_ID = "currentId";

    private View.OnClickListener mListener = null;

    /**
     * Checked entry id, -1 before any entry was chosen; setCheckedItemId records it even when
     * there is no view, so onViewCreated can apply it later.
     */
    private int mCurrentId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_menu_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set fragment as a listener too
        view.findViewById(R.id.settings_account_info).setOnClickListener(this);
        view.findViewById(R.id.settings_time_shifted_tv).setOnClickListener(this);
        view.findViewById(R.id.settings_profile_information).setOnClickListener(this);
        view.findViewById(R.id.settings_subscription).setOnClickListener(this);
        // The color scheme entry is hidden when the show_themes_choice flag is false, but it still
        // gets the click listener.
        if (!getResources().getBoolean(R.bool.show_themes_choice)) {
            view.findViewById(R.id.settings_color_scheme).setVisibility(View.GONE);
        }
        view.findViewById(R.id.settings_color_scheme).setOnClickListener(this);
        view.findViewById(R.id.settings_my_club).setOnClickListener(this);
        view.findViewById(R.id.settings_personal_recommendation).setOnClickListener(this);
        view.findViewById(R.id.settings_parental_control).setOnClickListener(this);
        view.findViewById(R.id.settings_channel_lists).setOnClickListener(this);
        view.findViewById(R.id.settings_language_and_contents).setOnClickListener(this);
        view.findViewById(R.id.settings_imprint).setOnClickListener(this);
        view.findViewById(R.id.settings_contact).setOnClickListener(this);
        view.findViewById(R.id.settings_terms_of_use).setOnClickListener(this);
        view.findViewById(R.id.settings_help).setOnClickListener(this);
        view.findViewById(R.id.settings_debug_preferences).setOnClickListener(this);

        // A saved id overrides the one set before the view existed, and it is applied to the new
        // view at once.
        if (savedInstanceState != null) {
            mCurrentId = savedInstanceState.getInt(STATE_CURRENT_ID, mCurrentId);
        }
        setCheckedItemId(mCurrentId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_CURRENT_ID, mCurrentId);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateVisibilities();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment is the only listener. A missing parent casts to null and makes
        // clicks do nothing; a parent of the wrong type fails attachment with its class name in
        // the message.
        try {
            mListener = (View.OnClickListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("parentFragment must implement View.OnClickListener: "
                    + getParentFragment().getClass().getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that clicks arriving after detach are dropped by onClick.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onClick(v);
        }
    }

    /**
     * Unchecks the previous entry and checks the new one: moving from A to B leaves only B
     * checked. Ids with no matching view are skipped, and the check state only changes on large
     * devices with a view.
     */
    public void setCheckedItemId(int itemId) {
        if (AuthManager.getDevice().isLarge() && getView() != null) {
            CheckedTextView ctv = (CheckedTextView) getView().findViewById(mCurrentId);
            if (ctv != null) {
                ctv.setChecked(false);
            }
            ctv = (CheckedTextView) getView().findViewById(itemId);
            if (ctv != null) {
                ctv.setChecked(true);
            }
        }
        mCurrentId = itemId;
    }

    public void updateVisibilities() {
        View v = getView();

        // Called from onResume and from the parent fragment, which may call it while there is no
        // view.
        if (v == null || !isAdded()) {
            return;
        }

        // Account title, account info, time-shifted TV and subscription follow the same profile
        // check, while My Club stays visible for every profile.
        int accountInfoVisibility = SettingsFragment.isAccountInfoVisible() ? View.VISIBLE : View.GONE;

        v.findViewById(R.id.settings_misadex_account_title).setVisibility(accountInfoVisibility);
        v.findViewById(R.id.settings_account_info).setVisibility(accountInfoVisibility);
        v.findViewById(R.id.settings_time_shifted_tv).setVisibility(accountInfoVisibility);
        v.findViewById(R.id.settings_my_club).setVisibility(View.VISIBLE); // no access check
        v.findViewById(R.id.settings_subscription).setVisibility(accountInfoVisibility);

        // The debug title and the debug preferences entry are shown only while DebugSupport
        // reports debugging as enabled.
        int debugInfoVisibility = new DebugSupport(getActivity()).isEnabled() ? View.VISIBLE : View.GONE;
        v.findViewById(R.id.settings_debug_title).setVisibility(debugInfoVisibility);
        v.findViewById(R.id.settings_debug_preferences).setVisibility(debugInfoVisibility);
    }
}
