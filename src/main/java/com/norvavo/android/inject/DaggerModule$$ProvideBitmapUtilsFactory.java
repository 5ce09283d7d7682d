/*
 * Adapts DaggerModule.provideBitmapUtils to the Factory interface. Each get() fetches a Context
 * from the stored provider, passes it to the module and returns the BitmapUtils it builds. The
 * static create method does the same as the constructor.
 */
package com.norvavo.android.inject;

import android.content.Context;

import com.norvavo.android.util.BitmapUtils;

import ext.dagger.Factory;
import ext.javax.inject.Provider;

public final class DaggerModule$$ProvideBitmapUtilsFactory implements Factory<BitmapUtils> {
  private final DaggerModule module;

  private final Provider<Context> contextProvider;

  public DaggerModule$$ProvideBitmapUtilsFactory(DaggerModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public BitmapUtils get() {
    BitmapUtils result = module.provideBitmapUtils(contextProvider.get());
    // A null from the module becomes a NullPointerException here, so callers of get() never
    // receive null.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<BitmapUtils> create(DaggerModule module,
      Provider<Context> contextProvider) {
    return new DaggerModule$$ProvideBitmapUtilsFactory(module, contextProvider);
  }
}
