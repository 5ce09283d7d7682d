/*
 * Sets the telephonyManager field of a CellLocationCondition from the provider it holds, asking
 * that provider again on each injectMembers call. CellLocationCondition's constructor requests
 * injection into itself. Its acquire reads this field and skips the operator fields when the
 * provider supplied null.
 */
package com.norvavo.android.conditions.location;

import android.telephony.TelephonyManager;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class CellLocationCondition$$MembersInjector implements MembersInjector<CellLocationCondition> {
  private final Provider<TelephonyManager> telephonyManagerProvider;

  public CellLocationCondition$$MembersInjector(Provider<TelephonyManager> telephonyManagerProvider) {
    this.telephonyManagerProvider = telephonyManagerProvider;
  }

  @Override
  public void injectMembers(CellLocationCondition instance) {
    if (instance == null) {
      // A null target fails here, before the provider is asked.
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    instance.telephonyManager = telephonyManagerProvider.get();
  }

  public static MembersInjector<CellLocationCondition> create(Provider<TelephonyManager> telephonyManagerProvider) {
    return new CellLocationCondition$$MembersInjector(telephonyManagerProvider);
  }
}
