/*
 * Dagger members injector for LoginActivity. injectMembers takes a value from the provider on each
 * call and writes it through the static injectSsoFacade, which needs ssoFacade to be non-private
 * and in this package.
 */
package com.misadex.vision.ui.login;

import com.misadex.vision.SsoFacade;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginActivity_MembersInjector implements MembersInjector<LoginActivity> {
  private final Provider<SsoFacade> ssoFacadeProvider;

  public LoginActivity_MembersInjector(Provider<SsoFacade> ssoFacadeProvider) {
    this.ssoFacadeProvider = ssoFacadeProvider;
  }

  public static MembersInjector<LoginActivity> create(Provider<SsoFacade> ssoFacadeProvider) {
    return new LoginActivity_MembersInjector(ssoFacadeProvider);
  }

  @Override
  public void injectMembers(LoginActivity instance) {
    injectSsoFacade(instance, ssoFacadeProvider.get());
  }

  public static void injectSsoFacade(LoginActivity instance, SsoFacade ssoFacade) {
    instance.ssoFacade = ssoFacade;
  }
}
