/*
 * Fills the injected fields of an IdentifyRequest from two providers. injectMembers asks each
 * provider for a value on every call and writes it straight into the package-private fields
 * appInfo and configuration. create is a static factory around the constructor.
 */
package com.norvavo.android.protocol.identify;

import com.norvavo.android.common.AppInfo;
import com.norvavo.android.config.Configuration;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class IdentifyRequest$$MembersInjector implements MembersInjector<IdentifyRequest> {
  private final Provider<AppInfo> appInfoProvider;
  private final Provider<Configuration> configurationProvider;

  public IdentifyRequest$$MembersInjector(Provider<AppInfo> appInfoProvider, Provider<Configuration> configurationProvider) {
    this.appInfoProvider = appInfoProvider;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public void injectMembers(IdentifyRequest instance) {
    // A null target is refused at once with NullPointerException, before either provider is asked
    // for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    // Both fields must be set here before IdentifyRequest.toJson runs, since it reads both without
    // null checks.
    instance.appInfo = appInfoProvider.get();
    instance.configuration = configurationProvider.get();
  }

  public static MembersInjector<IdentifyRequest> create(Provider<AppInfo> appInfoProvider, Provider<Configuration> configurationProvider) {
    return new IdentifyRequest$$MembersInjector(appInfoProvider, configurationProvider);
  }
}
