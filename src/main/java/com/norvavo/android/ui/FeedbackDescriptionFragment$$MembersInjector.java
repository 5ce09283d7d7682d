/*
 * Fills a FeedbackDescriptionFragment's report field after the Fragment supertype injector has
 * run. create only wires the two together, and every injectMembers call asks the report provider
 * again. The injected report is the object whose description the fragment's edits overwrite.
 */
package com.norvavo.android.ui;

import android.app.Fragment;

import com.norvavo.android.messages.Report;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class FeedbackDescriptionFragment$$MembersInjector implements MembersInjector<FeedbackDescriptionFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Report> reportProvider;

  public FeedbackDescriptionFragment$$MembersInjector(MembersInjector<Fragment> supertypeInjector, Provider<Report> reportProvider) {
    this.supertypeInjector = supertypeInjector;
    this.reportProvider = reportProvider;
  }

  @Override
  public void injectMembers(FeedbackDescriptionFragment instance) {
    // A null target throws before anything is injected.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    // Base-class injection comes first, then the subclass's own field.
    supertypeInjector.injectMembers(instance);
    instance.report = reportProvider.get();
  }

  public static MembersInjector<FeedbackDescriptionFragment> create(MembersInjector<Fragment> supertypeInjector, Provider<Report> reportProvider) {
    return new FeedbackDescriptionFragment$$MembersInjector(supertypeInjector, reportProvider);
  }
}
