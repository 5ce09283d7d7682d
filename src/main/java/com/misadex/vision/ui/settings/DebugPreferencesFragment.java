/*
 * Shows the preferences defined in the external preferences XML resource, first writing that
 * resource's default values, and sets the action bar title when the fragment starts.
 */
package com.misadex.vision.ui.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.misadex.vision.R;
import com.misadex.vision.ui.style.ActionBarUtil;

public class DebugPreferencesFragment extends PreferenceFragment {

  private static final int PREFS_FILE = R.xml.preferences_external;
  
  public static DebugPreferencesFragment createInstance() {
    return new DebugPreferencesFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // With readAgain false, setDefaultValues applies the defaults only if they were not applied
    // before, so values the user already changed are kept.
    super.onCreate(savedInstanceState); 
    // set defaults
    PreferenceManager.setDefaultValues(getActivity(), PREFS_FILE, false);
    // load preferences from resource
    addPreferencesFromResource(PREFS_FILE);
  }

  @Override
  public void onStart() {
    super.onStart();
    ActionBarUtil.setTitle(getActivity(), getString(R.string.settings_debug_preferences));
  }
}
