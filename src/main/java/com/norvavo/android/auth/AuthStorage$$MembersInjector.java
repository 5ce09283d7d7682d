/*
 * Sets the context field of an AuthStorage from the provider it holds, asking that provider again
 * on each injectMembers call. AuthStorage's constructor requests injection into itself, and its
 * preference reads need this field set. A null target throws before the provider is asked.
 */
package com.norvavo.android.auth;

import android.content.Context;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class AuthStorage$$MembersInjector implements MembersInjector<AuthStorage> {
  private final Provider<Context> contextProvider;

  public AuthStorage$$MembersInjector(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public void injectMembers(AuthStorage instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    instance.context = contextProvider.get();
  }

  public static MembersInjector<AuthStorage> create(Provider<Context> contextProvider) {
    return new AuthStorage$$MembersInjector(contextProvider);
  }
}
