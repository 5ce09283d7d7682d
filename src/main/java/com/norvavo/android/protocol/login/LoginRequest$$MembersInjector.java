/*
 * Sets the single injected field of a LoginRequest. injectMembers takes a value from the AppInfo
 * provider on each call and writes it into appInfo. create wraps the constructor.
 */
package com.norvavo.android.protocol.login;

import com.norvavo.android.common.AppInfo;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class LoginRequest$$MembersInjector implements MembersInjector<LoginRequest> {
  private final Provider<AppInfo> appInfoProvider;

  public LoginRequest$$MembersInjector(Provider<AppInfo> appInfoProvider) {
    this.appInfoProvider = appInfoProvider;
  }

  @Override
  public void injectMembers(LoginRequest instance) {
    // A null target is refused at once with NullPointerException.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    instance.appInfo = appInfoProvider.get();
  }

  public static MembersInjector<LoginRequest> create(Provider<AppInfo> appInfoProvider) {
    return new LoginRequest$$MembersInjector(appInfoProvider);
  }
}
