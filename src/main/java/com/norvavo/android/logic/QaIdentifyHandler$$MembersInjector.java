/*
 * Fills the three injected fields of a QaIdentifyHandler: the API used for the identify request,
 * the Handler that the result is posted to, and the IdentifyFinishedListener that receives it.
 */
package com.norvavo.android.logic;

import android.os.Handler;

import com.norvavo.android.protocol.ApiInterface;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class QaIdentifyHandler$$MembersInjector implements MembersInjector<QaIdentifyHandler> {
  private final Provider<ApiInterface> apiInterfaceProvider;
  private final Provider<Handler> uiHandlerProvider;
  private final Provider<IdentifyFinishedListener> identifyFinishedListenerProvider;

  public QaIdentifyHandler$$MembersInjector(Provider<ApiInterface> apiInterfaceProvider, Provider<Handler> uiHandlerProvider, Provider<IdentifyFinishedListener> identifyFinishedListenerProvider) {
    this.apiInterfaceProvider = apiInterfaceProvider;
    this.uiHandlerProvider = uiHandlerProvider;
    this.identifyFinishedListenerProvider = identifyFinishedListenerProvider;
  }

  @Override
  public void injectMembers(QaIdentifyHandler instance) {
    // A null instance fails at once with NullPointerException, before any provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    // There is no supertype injector, so only these three fields are set, in the order they are
    // declared.
    instance.apiInterface = apiInterfaceProvider.get();
    instance.uiHandler = uiHandlerProvider.get();
    // The listener is fetched once, at injection time, so a handler reports every identify run to
    // the same listener object.
    instance.identifyFinishedListener = identifyFinishedListenerProvider.get();
  }

  public static MembersInjector<QaIdentifyHandler> create(Provider<ApiInterface> apiInterfaceProvider, Provider<Handler> uiHandlerProvider, Provider<IdentifyFinishedListener> identifyFinishedListenerProvider) {
    return new QaIdentifyHandler$$MembersInjector(apiInterfaceProvider, uiHandlerProvider, identifyFinishedListenerProvider);
  }
}
