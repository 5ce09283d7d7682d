/*
 * Fills the four injected fields of a ScreenshotEditorActivity. injectMembers rejects a null
 * instance and runs the Activity supertype injector first. It then assigns navigationCenter,
 * report, bitmapUtils and imageLoader from their providers in that order. create is a static
 * factory that passes the supertype injector and four providers to the constructor.
 */
package com.norvavo.android.ui;

import android.app.Activity;

import com.norvavo.android.messages.Report;
import com.norvavo.android.navigation.NavigationCenter;
import com.norvavo.android.ui.util.LocalAsyncImageLoader;
import com.norvavo.android.util.BitmapUtils;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class ScreenshotEditorActivity$$MembersInjector implements MembersInjector<ScreenshotEditorActivity> {
  private final MembersInjector<Activity> supertypeInjector;
  private final Provider<NavigationCenter> navigationCenterProvider;
  private final Provider<Report> reportProvider;
  private final Provider<BitmapUtils> bitmapUtilsProvider;
  private final Provider<LocalAsyncImageLoader> imageLoaderProvider;

  /**
   * The constructor only stores the collaborators; no provider is asked for a value until
   * injectMembers runs, so each call takes what the providers return at that time.
   */
  public ScreenshotEditorActivity$$MembersInjector(MembersInjector<Activity> supertypeInjector, Provider<NavigationCenter> navigationCenterProvider, Provider<Report> reportProvider, Provider<BitmapUtils> bitmapUtilsProvider, Provider<LocalAsyncImageLoader> imageLoaderProvider) {  
    this.supertypeInjector = supertypeInjector;
    this.navigationCenterProvider = navigationCenterProvider;
    this.reportProvider = reportProvider;
    this.bitmapUtilsProvider = bitmapUtilsProvider;
    this.imageLoaderProvider = imageLoaderProvider;
  }

  @Override
  public void injectMembers(ScreenshotEditorActivity instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    // The supertype's members are injected before this class's own fields.
    supertypeInjector.injectMembers(instance);
    instance.navigationCenter = navigationCenterProvider.get();
    instance.report = reportProvider.get();
    instance.bitmapUtils = bitmapUtilsProvider.get();
    instance.imageLoader = imageLoaderProvider.get();
  }  

  public static MembersInjector<ScreenshotEditorActivity> create(MembersInjector<Activity> supertypeInjector, Provider<NavigationCenter> navigationCenterProvider, Provider<Report> reportProvider, Provider<BitmapUtils> bitmapUtilsProvider, Provider<LocalAsyncImageLoader> imageLoaderProvider) {  
    return new ScreenshotEditorActivity$$MembersInjector(supertypeInjector, navigationCenterProvider, reportProvider, bitmapUtilsProvider, imageLoaderProvider);
  }
}
