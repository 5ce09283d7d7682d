package com.norvavo.android.session;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.protocol.login.LoginResponse;

/**
 * Handler for the {@link #login} method.
 */
public class LoginHandler implements Runnable {
  private static final String TAG = LoginHandler.class.getSimpleName();

  private AbstractClient client;
  protected String email;
  private String password;

  public LoginHandler(AbstractClient client) {
    this.client = client;
  }

  /**
   * Credentials are kept in fields. Each call starts a new minimum-priority thread that logs in
   * with the credentials passed to that call.
   */
  public void login(final String email, final String password) {
    LibLog.v(TAG, "Logging in as " + email);
    this.email = email;
    this.password = password;
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        postResult(client.login(email, password));
      }
    });
    thread.setName("ApplauseLogin");
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }

  @Override
  public void run() {
    LoginResponse loginResult = client.login(email, password);
    postResult(loginResult);
  }

  /**
   * Runs on the login thread. Only an OK status registers the contextual feedback receiver.
   */
  void postResult(LoginResponse loginResult) {
    if (loginResult.status == LoginResponse.Status.OK) {
      DaggerInjector.get().getContextualFeedbackReceiver().register();
    }
  }
}
