/*
 * Fills the injectable state of a ProblemSeverityFragment after it is constructed. injectMembers
 * first hands the instance to the supertype injector for Fragment, then stores the value taken
 * from the report provider in its report field.
 */
package com.norvavo.android.ui;

import android.app.Fragment;

import com.norvavo.android.messages.Report;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class ProblemSeverityFragment$$MembersInjector implements MembersInjector<ProblemSeverityFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Report> reportProvider;

  public ProblemSeverityFragment$$MembersInjector(MembersInjector<Fragment> supertypeInjector, Provider<Report> reportProvider) {  
    this.supertypeInjector = supertypeInjector;
    this.reportProvider = reportProvider;
  }

  @Override
  public void injectMembers(ProblemSeverityFragment instance) {  
    // A null instance is rejected with NullPointerException before any injector or provider is
    // touched.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.report = reportProvider.get();
  }  

  public static MembersInjector<ProblemSeverityFragment> create(MembersInjector<Fragment> supertypeInjector, Provider<Report> reportProvider) {  
    return new ProblemSeverityFragment$$MembersInjector(supertypeInjector, reportProvider);
  }
}
