/*
 * Fills the injectable field of a ProblemActualResultFragment. injectMembers runs the Fragment
 * supertype injector first, then sets report from the provider. create is a static factory
 * building the injector from these two collaborators.
 */
package com.norvavo.android.ui;

import android.app.Fragment;

import com.norvavo.android.messages.Report;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class ProblemActualResultFragment$$MembersInjector implements MembersInjector<ProblemActualResultFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Report> reportProvider;

  public ProblemActualResultFragment$$MembersInjector(MembersInjector<Fragment> supertypeInjector, Provider<Report> reportProvider) {    
    this.supertypeInjector = supertypeInjector;    
    this.reportProvider = reportProvider;
  }

  @Override
  public void injectMembers(ProblemActualResultFragment instance) {
    // A null instance is rejected before the supertype injector or the provider is used.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }    
    supertypeInjector.injectMembers(instance);
    instance.report = reportProvider.get();

  }

  public static MembersInjector<ProblemActualResultFragment> create(MembersInjector<Fragment> supertypeInjector, Provider<Report> reportProvider) {  
    return new ProblemActualResultFragment$$MembersInjector(supertypeInjector, reportProvider);
  }
}
