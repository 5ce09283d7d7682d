/*
 * Fills a UserListAdapterRow's imageLoader field: the LinearLayout supertype injector runs first,
 * then the loader is taken from its provider. create only pairs the two; each injectMembers call
 * asks the provider again, so whether rows share one loader depends on what the provider returns.
 */
package com.norvavo.android.ui;

import android.widget.LinearLayout;

import com.norvavo.android.ui.util.LocalAsyncImageLoader;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class UserListAdapterRow$$MembersInjector implements MembersInjector<UserListAdapterRow> {
  private final MembersInjector<LinearLayout> supertypeInjector;
  private final Provider<LocalAsyncImageLoader> imageLoaderProvider;

  public UserListAdapterRow$$MembersInjector(MembersInjector<LinearLayout> supertypeInjector, Provider<LocalAsyncImageLoader> imageLoaderProvider) {
    this.supertypeInjector = supertypeInjector;
    this.imageLoaderProvider = imageLoaderProvider;
  }

  @Override
  public void injectMembers(UserListAdapterRow instance) {
    // A null target throws before any injection.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    // Base-class fields first.
    supertypeInjector.injectMembers(instance);
    instance.imageLoader = imageLoaderProvider.get();
  }

  public static MembersInjector<UserListAdapterRow> create(MembersInjector<LinearLayout> supertypeInjector, Provider<LocalAsyncImageLoader> imageLoaderProvider) {
    return new UserListAdapterRow$$MembersInjector(supertypeInjector, imageLoaderProvider);
  }
}
