/*
 * Extends the login flow so that each login result, after the base handling, is posted to the UI
 * handler. There it either terminates the process when the bootstrap permission is NONE, or passes
 * the response to a listener. The listener defaults to the no-op NULL object, so it never needs a
 * null check. The injector fills context and uiHandler from the constructor.
 */
package com.norvavo.android.session;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.protocol.model.Permission;

import ext.javax.inject.Inject;

public class QaLoginHandler extends LoginHandler {

  public interface OnLoginFinishedListener {
    /**
     * A no-op listener, used until a real one is set, so dispatching never needs a null check.
     */
    public static final OnLoginFinishedListener NULL = new OnLoginFinishedListener() {
      @Override public void onLoginFinished(LoginResponse loginResponse) {}
    };
    public void onLoginFinished(LoginResponse loginResponse);
  }

  @Inject Context context;
  @Inject Handler uiHandler;

  OnLoginFinishedListener finishedListener = OnLoginFinishedListener.NULL;

  @Inject
  public QaLoginHandler(AbstractClient client) {
    super(client);
    DaggerInjector.get().inject(this);
  }

  /**
   * A null argument is ignored and the previous listener stays in place.
   */
  public void setOnLoginFinishedListener(final OnLoginFinishedListener listener) {
    if (listener != null) {
      this.finishedListener = listener;
    }
  }

  @Override
  void postResult(final LoginResponse loginResponse) {
    super.postResult(loginResponse);
    // postResult runs on the login thread; posting moves the toast and the listener call to the UI
    // thread.
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        handleLoginResult(loginResponse);
      }
    });
  }

  void handleLoginResult(LoginResponse loginResponse) {
    // A NONE permission ends the process without notifying the listener.
    if (loginResponse.bootstrap.permission == Permission.NONE) {
      killSwitch();
    } else {
      dispatchLoginFinished(loginResponse);
    }
  }

  void dispatchLoginFinished(LoginResponse loginResponse) {
    finishedListener.onLoginFinished(loginResponse);
  }

  private void killSwitch() {
    // Applause gets killed if application is blocked on its side.
    Toast.makeText(context, R.string.applause_toast_application_blocked, Toast.LENGTH_LONG).show();
    // Killing the current process ends the whole app, so nothing after this line runs.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

}
