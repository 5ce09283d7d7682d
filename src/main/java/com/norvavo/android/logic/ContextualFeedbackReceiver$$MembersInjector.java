/*
 * Sets the injected members of a ContextualFeedbackReceiver. The supertype injector fills the
 * BroadcastReceiver part first, and then the context field is taken from its provider.
 */
package com.norvavo.android.logic;

import android.content.BroadcastReceiver;
import android.content.Context;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class ContextualFeedbackReceiver$$MembersInjector implements MembersInjector<ContextualFeedbackReceiver> {
  private final MembersInjector<BroadcastReceiver> supertypeInjector;
  private final Provider<Context> contextProvider;

  public ContextualFeedbackReceiver$$MembersInjector(MembersInjector<BroadcastReceiver> supertypeInjector, Provider<Context> contextProvider) {
    this.supertypeInjector = supertypeInjector;
    this.contextProvider = contextProvider;
  }

  @Override
  public void injectMembers(ContextualFeedbackReceiver instance) {
    // A null instance fails at once with NullPointerException, before any injector or provider is
    // used.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    // Superclass members are injected first, so the receiver's own field is set only after the
    // inherited part has been handled.
    supertypeInjector.injectMembers(instance);
    instance.context = contextProvider.get();
  }

  /**
   * Static factory with the same effect as the constructor.
   */
  public static MembersInjector<ContextualFeedbackReceiver> create(MembersInjector<BroadcastReceiver> supertypeInjector, Provider<Context> contextProvider) {
    return new ContextualFeedbackReceiver$$MembersInjector(supertypeInjector, contextProvider);
  }
}
