/*
 * Fills the injectable field of a ProblemActionPerformedFragment. injectMembers first hands the
 * instance to the injector for its Fragment supertype, then sets its report field from the
 * provider. create is a static factory that pairs these two collaborators into a new injector.
 */
package com.norvavo.android.ui;

import android.app.Fragment;

import com.norvavo.android.messages.Report;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class ProblemActionPerformedFragment$$MembersInjector implements MembersInjector<ProblemActionPerformedFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Report> reportProvider;

  public ProblemActionPerformedFragment$$MembersInjector(MembersInjector<Fragment> supertypeInjector, Provider<Report> reportProvider) {    
    this.supertypeInjector = supertypeInjector;    
    this.reportProvider = reportProvider;
  }

  @Override
  public void injectMembers(ProblemActionPerformedFragment instance) {
    // A null instance is rejected at once, before either the supertype injector or the provider is
    // touched.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }    
    supertypeInjector.injectMembers(instance);
    instance.report = reportProvider.get();

  }

  public static MembersInjector<ProblemActionPerformedFragment> create(MembersInjector<Fragment> supertypeInjector, Provider<Report> reportProvider) {  
    return new ProblemActionPerformedFragment$$MembersInjector(supertypeInjector, reportProvider);
  }
}
