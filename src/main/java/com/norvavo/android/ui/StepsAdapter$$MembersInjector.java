/*
 * Fills StepsAdapter's two injected fields from their providers. The injection framework uses it
 * behind DaggerInjector.inject. A null instance is rejected with a NullPointerException before any
 * provider is asked. Each injectMembers call calls get() once per field, so whether instances are
 * shared depends on the provider bindings.
 */
package com.norvavo.android.ui;

import android.view.LayoutInflater;

import com.norvavo.android.messages.Report;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class StepsAdapter$$MembersInjector implements MembersInjector<StepsAdapter> {
  private final Provider<LayoutInflater> layoutInflaterProvider;
  private final Provider<Report> reportProvider;

  public StepsAdapter$$MembersInjector(Provider<LayoutInflater> layoutInflaterProvider,
      Provider<Report> reportProvider) {
    this.layoutInflaterProvider = layoutInflaterProvider;
    this.reportProvider = reportProvider;
  }

  @Override
  public void injectMembers(StepsAdapter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    // Direct assignment works because the fields in StepsAdapter are package-private.
    instance.layoutInflater = layoutInflaterProvider.get();
    instance.report = reportProvider.get();
  }

  /**
   * Static factory, equivalent to calling the constructor with the same providers.
   */
  public static MembersInjector<StepsAdapter> create(
      Provider<LayoutInflater> layoutInflaterProvider, Provider<Report> reportProvider) {
    return new StepsAdapter$$MembersInjector(layoutInflaterProvider, reportProvider);
  }
}
