/*
 * Client variant that always logs in through LoginHandler with a fixed anonymous account, ignoring
 * apiKey and version. After login, if the session's bootstrap permission allows logging, it hooks
 * every configured condition filter except LOCATION.
 */
package com.norvavo.android.logic;

import com.norvavo.android.protocol.model.BootstrapConfiguration;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.session.LoginHandler;

public class MarketClient extends AbstractClient {

  LoginHandler loginHandler = new LoginHandler(this);

  public void scheduleLogin(final String apiKey, final Version version) {
    loginHandler.login("anonymous@vendor.example", "");
  }

  public void finalizeLogin() {
    if (activeSession.getBootstrap().permission.canLog()) {
      for (BootstrapConfiguration.Filter filter : activeSession.getBootstrap().getConfiguration().getConditionFilter()) {
        switch (filter) {
          case LOCATION: {
            // location is not watched in market mode
            continue;
          }
        }
        conditionWatcher.hook(filter);
      }
    }

  }
}
