/*
 * Last wizard page. It shows a spinner until the host reports the outcome of profile creation
 * through a ProfileCreationListener. On success it fills a summary from the provider's initial
 * profile and wires three buttons: log in to the new profile, log in and open its settings, or
 * start another wizard. On error it hides the spinner and the content container. The host activity
 * must implement ManagementContextProvider, which onAttach enforces.
 */
package com.misadex.vision.ui.wizard;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.VolleyError;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.login.LoginActivity;
import com.misadex.vision.ui.settings.ManagementContextProvider;

public class WizardFinishFragment extends Fragment {

  private ManagementContextProvider mProvider;

  public static WizardFinishFragment newInstance() {
    return new WizardFinishFragment();
  }

  /**
   * Each call returns a new inner listener whose callbacks forward to this fragment's private
   * success and error handlers.
   */
  public ProfileCreationListener getProfileCreationListenerInstance() {
    return new ProfileCreationListener();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // A host that does not implement the interface fails here, with a message naming the
      // required interface.
      mProvider = (ManagementContextProvider) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException("activity must implement " + ManagementContextProvider.class.getSimpleName());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.wizard_finish_fragment, container, false);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ((QLVActivityIndicatorLayout) view.findViewById(R.id.activity_layout)).showActivityIndicator();
  }

  @Override
  public void onDetach() {
    mProvider = null;
    super.onDetach();
  }

  /**
   * If the view is not available, the activity is finished instead of updating the UI.
   */
  private void onNewProfileCreated() {
    View view = getView();
    if (view == null) {
      getActivity().finish();
      return;
    }
    ((QLVActivityIndicatorLayout) view.findViewById(R.id.activity_layout)).showActivityIndicator();
    final Profile profile = mProvider.getInitialProfile();
    TextView text = (TextView) view.findViewById(R.id.text);
    // The summary names the mobile number when one is set, and otherwise the email address.
    if (!Strings.isNullOrEmpty(profile.mobile)) {
      text.setText(getString(R.string.wizard_finish_text_mobile, profile.nickname, profile.mobile));
    } else {
      text.setText(getString(R.string.wizard_finish_text_email, profile.nickname, profile.email));
    }

    view.findViewById(R.id.action_ok).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Sets the flag on this profile object, logs out the current profile and opens login for
        // the new profile's id, then closes the wizard.
        profile.isFirstInstallDone = true;
        AuthManager.getInstance().logoutProfile();
        getActivity().startActivity(LoginActivity.createIntent(profile.id));
        getActivity().finish();
      }
    });
    view.findViewById(R.id.action_menu).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Same logout and login as OK, but login is asked to continue to the profile's settings
        // screen.
        AuthManager.getInstance().logoutProfile();
        getActivity().startActivity(LoginActivity.createIntentForSettingsProfileInformation(profile.id, true));
        getActivity().finish();
      }
    });
    View newAction = view.findViewById(R.id.action_new);
    // Child profiles cannot start another wizard from here, so the button is hidden.
    if (profile.isChildProfile) {
      newAction.setVisibility(View.GONE);
    } else {
      newAction.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          Intent intent = ProfileWizardActivity.createNewProfileIntent();
          startActivity(intent);
          getActivity().finish();
        }
      });
    }
    ((QLVActivityIndicatorLayout) view.findViewById(R.id.activity_layout)).hideActivityIndicator();
  }

  /**
   * Ignored if the view is not available; otherwise the spinner stops and the whole content
   * container is hidden.
   */
  private void onProfileCreationError(VolleyError error) {
    View view = getView();
    if (view == null) {
      return;
    }
    ((QLVActivityIndicatorLayout) view.findViewById(R.id.activity_layout)).hideActivityIndicator();
    view.findViewById(R.id.container).setVisibility(View.GONE);
  }

  public class ProfileCreationListener implements ProfileWizardActivity.ProfileCreationListener {

    @Override
    public void onProfileCreated() {
      WizardFinishFragment.this.onNewProfileCreated();
    }

    @Override
    public void onError(VolleyError error) {
      WizardFinishFragment.this.onProfileCreationError(error);
    }
  }
}
