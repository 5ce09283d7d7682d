/*
 * Fills a QaLoginHandler's injected fields in two stages: first whatever its LoginHandler
 * superclass needs, through the supertype injector, then its own context and UI handler from two
 * providers. create only builds the injector; all the work happens in injectMembers, and each call
 * asks both providers again.
 */
package com.norvavo.android.session;

import android.content.Context;
import android.os.Handler;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class QaLoginHandler$$MembersInjector implements MembersInjector<QaLoginHandler> {
  private final MembersInjector<LoginHandler> supertypeInjector;
  private final Provider<Context> contextProvider;
  private final Provider<Handler> uiHandlerProvider;

  public QaLoginHandler$$MembersInjector(MembersInjector<LoginHandler> supertypeInjector, Provider<Context> contextProvider, Provider<Handler> uiHandlerProvider) {
    this.supertypeInjector = supertypeInjector;
    this.contextProvider = contextProvider;
    this.uiHandlerProvider = uiHandlerProvider;
  }

  @Override
  public void injectMembers(QaLoginHandler instance) {
    // A null target throws before any injector or provider runs.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    // Superclass fields go in before this class's own, keeping the order from base class to
    // subclass.
    supertypeInjector.injectMembers(instance);
    instance.context = contextProvider.get();
    instance.uiHandler = uiHandlerProvider.get();
  }

  public static MembersInjector<QaLoginHandler> create(MembersInjector<LoginHandler> supertypeInjector, Provider<Context> contextProvider, Provider<Handler> uiHandlerProvider) {
    return new QaLoginHandler$$MembersInjector(supertypeInjector, contextProvider, uiHandlerProvider);
  }
}
