/*
 * Dialog that polls connectivity while the device is offline and closes itself once a connection
 * is back. onStart begins polling on a Timer thread and onStop cancels it, so checks run only
 * while the fragment is started. A successful check hops to the UI thread to dismiss the dialog.
 * It then either lets a QLVActivity handle the return online or recreates any other Activity.
 */
package com.misadex.vision.ui.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.misadex.vision.R;
import com.misadex.vision.ui.QLVActivity;

import java.util.Timer;
import java.util.TimerTask;

public class OfflineDialogFragment extends QLVDialogFragment
{
  private static final int CHECK_DELAY = 5000;
  private Timer mTimer;

  public static OfflineDialogFragment newInstance()
  {
    final OfflineDialogFragment fragment = new OfflineDialogFragment();

    return fragment;
  }

  public OfflineDialogFragment()
  {

  }

  @Override
  public void onStart()
  {
    super.onStart();
    mTimer = new Timer();

    // Polling only starts if the device is offline when the fragment is started.
    if (!isNetworkActiveAndConnected(getActivity()))
    {
      // The first check runs after 5 s, then every 5 s on the Timer's background thread.
      mTimer.schedule(new TimerTask()
      {
        @Override
        public void run()
        {
          // getActivity returns null once the fragment is detached, and such ticks do nothing.
          final Activity activity = getActivity();
          if (activity != null)
          {
            checkConnection(activity);
          }
        }
      }, CHECK_DELAY, CHECK_DELAY);
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // A cancelled Timer cannot be scheduled again, so it is dropped here and onStart makes a
    // new one.
    mTimer.cancel();
    mTimer = null;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.offline_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Returns false for a null context or when there is no active network.
   */
  public boolean isNetworkActiveAndConnected(Context context)
  {
    NetworkInfo active = null;
    if (context != null)
    {
      ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      active = cm.getActiveNetworkInfo();
    }

    return active != null && active.isConnected();
  }

  /**
   * Called from the Timer thread. A non-null context must be an Activity because of the cast
   * below.
   */
  public void checkConnection(final Context context)
  {
    if (isNetworkActiveAndConnected(context))
    {
      if (context != null)
      {
        ((Activity)context).runOnUiThread(new Runnable()
        {

          @Override
          public void run()
          {
            // Allowing state loss lets the dismissal proceed even if the activity's state was
            // already saved by the time the posted runnable runs.
            dismissAllowingStateLoss();
            if (context instanceof QLVActivity)
            {
              ((QLVActivity)context).handleReturningOnline();
            }
            else
            {
              ((Activity)context).recreate();
            }

          }
        });
      }
    }
  }
}
