package com.norvavo.android.navigation;

import android.content.Context;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class NavigationCenter$$MembersInjector implements MembersInjector<NavigationCenter> {
  private final Provider<Context> contextProvider;

  public NavigationCenter$$MembersInjector(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public void injectMembers(NavigationCenter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    instance.context = contextProvider.get();
  }

  public static MembersInjector<NavigationCenter> create(Provider<Context> contextProvider) {
    return new NavigationCenter$$MembersInjector(contextProvider);
  }
}
