/*
 * Fills the injectable state of a ProblemTitleFragment. injectMembers runs the Fragment supertype
 * injector first, then assigns report from its provider; create is a static factory around the
 * constructor.
 */
package com.norvavo.android.ui;

import android.app.Fragment;

import com.norvavo.android.messages.Report;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class ProblemTitleFragment$$MembersInjector implements MembersInjector<ProblemTitleFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Report> reportProvider;

  public ProblemTitleFragment$$MembersInjector(MembersInjector<Fragment> supertypeInjector, Provider<Report> reportProvider) {  
    this.supertypeInjector = supertypeInjector;
    this.reportProvider = reportProvider;
  }

  @Override
  public void injectMembers(ProblemTitleFragment instance) {  
    // A null instance fails with NullPointerException before anything is injected.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.report = reportProvider.get();
  }  

  public static MembersInjector<ProblemTitleFragment> create(MembersInjector<Fragment> supertypeInjector, Provider<Report> reportProvider) {  
    return new ProblemTitleFragment$$MembersInjector(supertypeInjector, reportProvider);
  }
}
