/*
 * Fills the four package-private @Inject fields of GalleryImporter from their providers, which is
 * why those fields are not private. create only wraps the providers; nothing is fetched until
 * injectMembers runs on an instance.
 */
package com.norvavo.android.report;

import android.content.Context;
import android.os.Handler;

import com.norvavo.android.messages.Report;
import com.norvavo.android.util.BitmapUtils;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class GalleryImporter$$MembersInjector implements MembersInjector<GalleryImporter> {
  private final Provider<Handler> handlerProvider;
  private final Provider<Report> reportProvider;
  private final Provider<BitmapUtils> bitmapUtilsProvider;
  private final Provider<Context> contextProvider;

  public GalleryImporter$$MembersInjector(Provider<Handler> handlerProvider,
      Provider<Report> reportProvider, Provider<BitmapUtils> bitmapUtilsProvider,
      Provider<Context> contextProvider) {
    this.handlerProvider = handlerProvider;
    this.reportProvider = reportProvider;
    this.bitmapUtilsProvider = bitmapUtilsProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public void injectMembers(GalleryImporter instance) {
    // A null target fails fast with NullPointerException before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    // Each call asks every provider anew, so whether instances are shared between importers
    // depends on how the providers were bound.
    instance.handler = handlerProvider.get();
    instance.report = reportProvider.get();
    instance.bitmapUtils = bitmapUtilsProvider.get();
    instance.context = contextProvider.get();
  }

  public static MembersInjector<GalleryImporter> create(Provider<Handler> handlerProvider,
      Provider<Report> reportProvider, Provider<BitmapUtils> bitmapUtilsProvider,
      Provider<Context> contextProvider) {
    return new GalleryImporter$$MembersInjector(handlerProvider, reportProvider, bitmapUtilsProvider, contextProvider);
  }
}
