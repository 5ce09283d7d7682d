package com.norvavo.android.notification;

import android.content.Context;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class Notifier$$MembersInjector implements MembersInjector<Notifier> {
  private final Provider<Context> contextProvider;

  public Notifier$$MembersInjector(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public void injectMembers(Notifier instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    instance.context = contextProvider.get();
  }

  public static MembersInjector<Notifier> create(Provider<Context> contextProvider) {
    return new Notifier$$MembersInjector(contextProvider);
  }
}
