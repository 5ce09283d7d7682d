/*
 * Exposes DaggerModule.provideReport as a Factory with no dependencies of its own: get() calls the
 * module each time and throws NullPointerException rather than returning null.
 */
package com.norvavo.android.inject;

import com.norvavo.android.messages.Report;

import ext.dagger.Factory;

public final class DaggerModule$$ProvideReportFactory implements Factory<Report> {
  private final DaggerModule module;

  public DaggerModule$$ProvideReportFactory(DaggerModule module) {
    this.module = module;
  }

  @Override
  public Report get() {
    Report result = module.provideReport();
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<Report> create(DaggerModule module) {
    return new DaggerModule$$ProvideReportFactory(module);
  }
}
