/*
 * Client variant that logs its manifest permission checks before identification. On Android 5.1
 * and later it shows a toast when the overlay permission is missing. It then creates the notifier
 * and starts identification. After login it hooks every configured condition filter when the
 * injected permission allows logging. finish and crash reports also clear notifications.
 */
package com.norvavo.android.logic;

import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.conditions.ManifestProvider;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.protocol.model.BootstrapConfiguration;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.util.VersionProvider;

public class QaClient extends AbstractClient {

  private static final String TAG = QaClient.class.getSimpleName();

  Notifier notifier;

  /**
   * The notifier is created lazily, at most once, and stays null until scheduleLogin runs. finish
   * and reportCrash check it for that reason.
   */
  public void createNotifier() {
    if (notifier == null) {
      notifier = DaggerInjector.get().getNotifier();
    }
  }

  /**
   * Checks the manifest permissions, creates the notifier and starts
   * application identification through a
   * {@link com.norvavo.android.logic.QaIdentifyHandler QaIdentifyHandler}.
   */
  public void scheduleLogin(final String apiKey, final Version version) {
    QaIdentifyHandler identifyHandler = new QaIdentifyHandler();

    final ManifestProvider manifestProvider = DaggerInjector.get().getManifestProvider();

    // The INTERNET permission is only logged; identification proceeds either way.
    if (manifestProvider.hasPermission("android.permission.INTERNET")) {
        LibLog.d(TAG, "Application has internet permission");
    } else {
        LibLog.d(TAG, "Application has NO INTERNET PERMISSION");
    }

    // check for remaining permissions
    if (new VersionProvider().isAtLeastLollipopMR1()) {
      if (manifestProvider.hasPermission("android.permission.SYSTEM_ALERT_WINDOW")) {
        LibLog.d(TAG, "Android 5.1 with SYSTEM_ALERT_WINDOW Permission");
      } else {
        LibLog.d(TAG, "Android 5.1 with NO SYSTEM_ALERT_WINDOW Permission");

        Toast.makeText(context, R.string.applause_missing_permission, Toast.LENGTH_LONG).show();
      }
    } else {
      LibLog.d(TAG, "Starting pre 5.1 Android");
    }

    createNotifier();
    identifyHandler.identify();
  }

  public void finalizeLogin() {
    // Unlike MarketClient, the permission comes from the injector rather than the session's
    // bootstrap, and LOCATION is hooked too.
    if(DaggerInjector.get().getBootstrapPermission().canLog()) {
      for (BootstrapConfiguration.Filter filter : getActiveSession().getBootstrap().getConfiguration().getConditionFilter()) {
        conditionWatcher.hook(filter);
      }
    }
  }

  @Override
  public synchronized void finish() {
    LibLog.v(TAG, "Finishing work for Applause client");
    if (notifier != null) {
      notifier.clearNotifications();
    }
    super.finish();
  }

  @Override
  public void reportCrash(final Throwable t) {
    // super.reportCrash returns early on a null throwable, but notifications are still cleared
    // afterwards.
    super.reportCrash(t);
    if (notifier != null) {
      notifier.clearNotifications();
    }
  }
}
