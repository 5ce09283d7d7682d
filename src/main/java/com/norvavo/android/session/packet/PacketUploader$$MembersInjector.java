/*
 * Fills the four injected fields of a PacketUploader from providers captured at construction. Each
 * injectMembers call asks every provider for a value anew, so whether instances are shared depends
 * on the providers. create is a static factory that does the same as the constructor.
 */
package com.norvavo.android.session.packet;

import com.norvavo.android.db.DbInterface;
import com.norvavo.android.protocol.ApiInterface;
import com.norvavo.android.ui.util.PreferencesStore;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

import java.util.concurrent.ExecutorService;

public final class PacketUploader$$MembersInjector implements MembersInjector<PacketUploader> {
  private final Provider<ExecutorService> executorServiceProvider;
  private final Provider<DbInterface> daoProvider;
  private final Provider<ApiInterface> apiInterfaceProvider;
  private final Provider<PreferencesStore> preferencesStoreProvider;

  public PacketUploader$$MembersInjector(Provider<ExecutorService> executorServiceProvider,
      Provider<DbInterface> daoProvider, Provider<ApiInterface> apiInterfaceProvider,
      Provider<PreferencesStore> preferencesStoreProvider) {  
    this.executorServiceProvider = executorServiceProvider;
    this.daoProvider = daoProvider;
    this.apiInterfaceProvider = apiInterfaceProvider;
    this.preferencesStoreProvider = preferencesStoreProvider;
  }

  /**
   * Rejects a null target up front with a NullPointerException, instead of failing after some
   * fields were already set.
   */
  @Override
  public void injectMembers(PacketUploader instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    // The fields are assigned directly, so PacketUploader must keep them non-private and in this
    // package.
    instance.executorService = executorServiceProvider.get();
    instance.dao = daoProvider.get();
    instance.apiInterface = apiInterfaceProvider.get();
    instance.preferencesStore = preferencesStoreProvider.get();
  }

  public static MembersInjector<PacketUploader> create(
      Provider<ExecutorService> executorServiceProvider, Provider<DbInterface> daoProvider,
      Provider<ApiInterface> apiInterfaceProvider,
      Provider<PreferencesStore> preferencesStoreProvider) {  
      return new PacketUploader$$MembersInjector(executorServiceProvider, daoProvider, apiInterfaceProvider, preferencesStoreProvider);
  }
}
