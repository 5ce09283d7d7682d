/*
 * Fills the injected telephonyManager field of a TelephonyCondition from a provider. create builds
 * the injector around that provider.
 */
package com.norvavo.android.conditions.telephony;

import android.telephony.TelephonyManager;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class TelephonyCondition$$MembersInjector implements MembersInjector<TelephonyCondition> {
  private final Provider<TelephonyManager> telephonyManagerProvider;

  public TelephonyCondition$$MembersInjector(Provider<TelephonyManager> telephonyManagerProvider) {
    this.telephonyManagerProvider = telephonyManagerProvider;
  }

  @Override
  public void injectMembers(TelephonyCondition instance) {
    // A null instance is rejected with a NullPointerException before the provider is asked for
    // anything.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    // The provider is queried again on every injection, and the field is assigned directly.
    instance.telephonyManager = telephonyManagerProvider.get();
  }

  public static MembersInjector<TelephonyCondition> create(Provider<TelephonyManager> telephonyManagerProvider) {
    return new TelephonyCondition$$MembersInjector(telephonyManagerProvider);
  }
}
