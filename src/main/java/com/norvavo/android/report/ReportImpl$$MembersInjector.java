/*
 * Sets a ReportImpl's context field from a Context provider. create only wraps the provider, and
 * each injectMembers call asks it again through get.
 */
package com.norvavo.android.report;

import android.content.Context;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class ReportImpl$$MembersInjector implements MembersInjector<ReportImpl> {
  private final Provider<Context> contextProvider;

  public ReportImpl$$MembersInjector(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public void injectMembers(ReportImpl instance) {
    // A null target throws before the provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    instance.context = contextProvider.get();
  }

  public static MembersInjector<ReportImpl> create(Provider<Context> contextProvider) {
    return new ReportImpl$$MembersInjector(contextProvider);
  }
}
