/*
 * Sets a DeviceShakenListener's report dialog wrapper from a provider; with no supertype injector,
 * that field is the only one filled. create only wraps the provider, and each injectMembers call
 * asks it again.
 */
package com.norvavo.android.util;

import com.norvavo.android.dialog.report.ReportDialogWrapper;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class DeviceShakenListener$$MembersInjector implements MembersInjector<DeviceShakenListener> {
  private final Provider<ReportDialogWrapper> reportDialogWrapperProvider;

  public DeviceShakenListener$$MembersInjector(Provider<ReportDialogWrapper> reportDialogWrapperProvider) {
    this.reportDialogWrapperProvider = reportDialogWrapperProvider;
  }

  @Override
  public void injectMembers(DeviceShakenListener instance) {
    // A null target throws before the provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    instance.reportDialogWrapper = reportDialogWrapperProvider.get();
  }

  public static MembersInjector<DeviceShakenListener> create(Provider<ReportDialogWrapper> reportDialogWrapperProvider) {
    return new DeviceShakenListener$$MembersInjector(reportDialogWrapperProvider);
  }
}
