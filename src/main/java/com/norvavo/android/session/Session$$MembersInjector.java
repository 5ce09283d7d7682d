/*
 * Fills the four injected fields of Session from providers, calling get() once per field on each
 * injectMembers call. An instance is built through create with one provider for each field and
 * keeps them for reuse. Session's constructor triggers this injection through DaggerInjector, so
 * the fields are set before the constructor continues.
 */
package com.norvavo.android.session;

import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.db.DbInterface;
import com.norvavo.android.protocol.ApiResponseCache;
import com.norvavo.android.session.packet.PacketUploader;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class Session$$MembersInjector implements MembersInjector<Session> {
  private final Provider<ApiResponseCache> apiResponseCacheProvider;
  private final Provider<PacketUploader> packetUploaderProvider;
  private final Provider<DbInterface> daoProvider;
  private final Provider<AuthStorage> authStorageProvider;

  public Session$$MembersInjector(Provider<ApiResponseCache> apiResponseCacheProvider, Provider<PacketUploader> packetUploaderProvider, Provider<DbInterface> daoProvider, Provider<AuthStorage> authStorageProvider) {
    this.apiResponseCacheProvider = apiResponseCacheProvider;
    this.packetUploaderProvider = packetUploaderProvider;
    this.daoProvider = daoProvider;
    this.authStorageProvider = authStorageProvider;
  }

  @Override
  public void injectMembers(Session instance) {
    // Fails fast on a null target, before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    // The fields are package-private in Session, which is why this class lives in the same package
    // and can assign them directly.
    instance.apiResponseCache = apiResponseCacheProvider.get();
    instance.packetUploader = packetUploaderProvider.get();
    instance.dao = daoProvider.get();
    instance.authStorage = authStorageProvider.get();
  }

  public static MembersInjector<Session> create(Provider<ApiResponseCache> apiResponseCacheProvider, Provider<PacketUploader> packetUploaderProvider, Provider<DbInterface> daoProvider, Provider<AuthStorage> authStorageProvider) {
    return new Session$$MembersInjector(apiResponseCacheProvider, packetUploaderProvider, daoProvider, authStorageProvider);
  }
}
