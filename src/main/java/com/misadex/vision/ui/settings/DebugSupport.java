/*
 * Counts calls to tryToEnable and turns on a debug flag after six of them, storing the flag in the
 * default shared preferences so later instances start enabled. Toasts show how many clicks remain
 * and confirm when the flag is enabled.
 */
package com.misadex.vision.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.common.base.MoreObjects;
import com.misadex.vision.R;

/**
 * The class enables the Debug menu based on six clicks.
 */
public class DebugSupport {
  private static final String TAG = DebugSupport.class.getSimpleName();
  
  private static String SHARED_LAST_PLAYBACK_URL = null;
  private static final String DEBUG_MENU_ENABLED = "pref_key_debug_menu_enabled";
  private static final int REQUIRED_CLICKS = 6;
  
  // context
  private Context mContext;
  private SharedPreferences mPrefs;
  private Toast mToast;

  private boolean mEnabled = false;
  /**
   * Counts down from REQUIRED_CLICKS. It lives only in this instance, so a new instance starts
   * again at six.
   */
  private int mRemainingClicks = REQUIRED_CLICKS;
  
  public DebugSupport(Context context) {
    mContext = context;
    mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    
    // init from preferences
    mEnabled = mPrefs.getBoolean(DEBUG_MENU_ENABLED, false);
    
    Log.i(TAG, "debug menu enabled: " + mEnabled);
  }
  
  public boolean isEnabled() {
    return mEnabled;
  }

  /**
   * The threshold is 6 * 0.7 = 4.2. The first click leaves 5 and shows no toast; clicks two to
   * five show 4, 3, 2 and 1 remaining; the sixth reaches 0, enables, saves and shows the enabled
   * toast. Once enabled, calls only return true.
   */
  public synchronized boolean tryToEnable() {
    if (!isEnabled()) {
      mRemainingClicks--;
      if (mRemainingClicks <= 0) {
          mEnabled = true;
          updatePreferences();
          showToast(mContext.getString(R.string.settings_toast_debug_enabled), Toast.LENGTH_LONG);
      } else if (mRemainingClicks <= REQUIRED_CLICKS * 0.7) {
          showToast(mContext.getResources().getQuantityString(R.plurals.settings_toast_clicks_remaining, 
              mRemainingClicks, mRemainingClicks), Toast.LENGTH_SHORT);
      }
      Log.d(TAG, "debug menu status: " + toString());
    }
    return isEnabled();
  }
  
  protected void updatePreferences() {
    // apply writes the change to disk asynchronously.
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putBoolean(DEBUG_MENU_ENABLED, mEnabled);
    editor.apply();
  }
  
  protected void showToast(String message, int duration) {
    // Cancelling the previous toast keeps quick clicks from queueing a backlog of toasts.
    if (mToast != null) {
      mToast.cancel();
    }
    mToast = Toast.makeText(mContext, message, duration);
    mToast.show();
  }
  
  @Override
	public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("mEnabled", mEnabled)
      .add("mRemainingClicks", mRemainingClicks)
      .toString();
  }
}
