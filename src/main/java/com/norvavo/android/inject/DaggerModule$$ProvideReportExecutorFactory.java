/*
 * Exposes DaggerModule.provideReportExecutor through the Factory interface. get() asks the module
 * for the Report.Executor on each call and throws NullPointerException if it gets null.
 */
package com.norvavo.android.inject;

import com.norvavo.android.messages.Report;

import ext.dagger.Factory;

public final class DaggerModule$$ProvideReportExecutorFactory implements Factory<Report.Executor> {
  private final DaggerModule module;

  public DaggerModule$$ProvideReportExecutorFactory(DaggerModule module) {
    this.module = module;
  }

  @Override
  public Report.Executor get() {
    Report.Executor result = module.provideReportExecutor();
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  /**
   * Static shorthand for the constructor.
   */
  public static Factory<Report.Executor> create(DaggerModule module) {
    return new DaggerModule$$ProvideReportExecutorFactory(module);
  }
}
