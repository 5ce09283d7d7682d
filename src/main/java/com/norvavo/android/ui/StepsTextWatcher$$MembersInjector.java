/*
 * Injects the shared Report into a StepsTextWatcher and rejects a null instance with a
 * NullPointerException.
 */
package com.norvavo.android.ui;

import com.norvavo.android.messages.Report;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class StepsTextWatcher$$MembersInjector implements MembersInjector<StepsTextWatcher> {
  private final Provider<Report> reportProvider;

  public StepsTextWatcher$$MembersInjector(Provider<Report> reportProvider) {
    this.reportProvider = reportProvider;
  }

  @Override
  public void injectMembers(StepsTextWatcher instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    // Calls the provider once per injection; the binding decides whether all watchers get the same
    // Report.
    instance.report = reportProvider.get();
  }

  public static MembersInjector<StepsTextWatcher> create(Provider<Report> reportProvider) {
    return new StepsTextWatcher$$MembersInjector(reportProvider);
  }
}
