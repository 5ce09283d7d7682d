/*
 * Fills the injected field of a ReportActivity. injectMembers rejects a null instance, runs the
 * Activity supertype injector, then stores the value from the navigation center provider in
 * navigationCenter; create is a static factory that passes both collaborators to the constructor.
 */
package com.norvavo.android.ui;

import android.app.Activity;

import com.norvavo.android.navigation.NavigationCenter;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class ReportActivity$$MembersInjector implements MembersInjector<ReportActivity> {
  private final MembersInjector<Activity> supertypeInjector;
  private final Provider<NavigationCenter> navigationCenterProvider;

  /**
   * The constructor only keeps the injector and provider; nothing is fetched from the provider
   * until injectMembers runs.
   */
  public ReportActivity$$MembersInjector(MembersInjector<Activity> supertypeInjector, Provider<NavigationCenter> navigationCenterProvider) {  
    this.supertypeInjector = supertypeInjector;
    this.navigationCenterProvider = navigationCenterProvider;
  }

  @Override
  public void injectMembers(ReportActivity instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.navigationCenter = navigationCenterProvider.get();
  }  

  public static MembersInjector<ReportActivity> create(MembersInjector<Activity> supertypeInjector, Provider<NavigationCenter> navigationCenterProvider) {  
    return new ReportActivity$$MembersInjector(supertypeInjector, navigationCenterProvider);
  }
}
