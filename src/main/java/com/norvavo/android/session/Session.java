/*
 * Starts each session with a random local key carrying the "$local$" prefix. Incoming messages are
 * stored on a single database thread, and a new packet and an upload are triggered at most once a
 * minute unless a message must be sent now. switchToOnlineMode exchanges the local key for a
 * server key by logging in, falls back to an anonymous login on bad credentials, and then flushes
 * queued packets if logging is permitted. The injector must be ready before construction. create
 * then registers the new key with the database.
 */
package com.norvavo.android.session;

import android.text.TextUtils;

import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.db.DbInterface;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.messages.BaseMessage;
import com.norvavo.android.messages.ConditionMessage;
import com.norvavo.android.messages.CrashMessage;
import com.norvavo.android.messages.FeedbackMessage;
import com.norvavo.android.messages.LogMessage;
import com.norvavo.android.messages.ProblemMessage;
import com.norvavo.android.protocol.ApiInterface;
import com.norvavo.android.protocol.ApiResponseCache;
import com.norvavo.android.protocol.login.LoginRequest;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.protocol.model.Bootstrap;
import com.norvavo.android.protocol.model.Permission;
import com.norvavo.android.session.packet.PacketUploader;
import com.norvavo.android.util.Strings;

import ext.javax.inject.Inject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Top level session class. It manages the user's current sessionKey, stores incoming messages
 * and triggers packet uploads.
 */
public class Session {
  public static final String TAG = Session.class.getSimpleName();

  /**
   * Any key with this prefix counts as local; a key from a successful login replaces it.
   */
  public static final String SESSION_LOCAL_PREFIX = "$local$";

  @Inject ApiResponseCache apiResponseCache;
  @Inject PacketUploader packetUploader;
  @Inject DbInterface dao;
  @Inject AuthStorage authStorage;

  String sessionKey;
  String user;

  // time of the last packet upload trigger
  long lastPostTime = System.currentTimeMillis();

  /**
   * One thread keeps database writes in submission order, and lastPostTime is only read and
   * written on it by SessionWorker.
   */
  ExecutorService dbExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
      @Override public Thread newThread(Runnable r) {
        return new Thread(r, "Database executor");
      }
    });

  /**
   * Use create instead, since this constructor does not register the session with the database.
   */
  Session() {
    DaggerInjector.get().inject(this);
    sessionKey = generateLocalSessionKey();
    user = "";
  }

  public static Session create(String initialCondition) {
    Session session = new Session();

    // in session constructor sessionKey is generated,
    // so now it is time to start new one
    session.dao.startNewSession(session.sessionKey, initialCondition);

    return session;
  }

  /**
   * Returns false when the bootstrap permission forbids logging or the message is null; true means
   * only that the message was queued, not stored.
   */
  public synchronized boolean putMessage(BaseMessage message) {
    // Should I log?
    if (!getBootstrap().permission.canLog()) {
      return false;
    }

    if (message == null) {
      return false;
    }

    dbExecutor.submit(new SessionWorker(message));
    return true;
  }

  /**
   * <p>If the current session is still local, a login request is sent
   * to the Applause API to obtain a session key; this blocks the
   * thread while waiting for the request to complete.</p>
   *
   * <p>If the session is no longer local and logging is permitted,
   * any packets in the queue are then uploaded asynchronously.</p>
   *
   * @return always true.
   */
  public boolean switchToOnlineMode() {
    LibLog.v(TAG, "Switching to ONLINE mode ");
    // The login call is blocking, so this must not run on the UI thread.
    if (isLocal()) {
      getIdForLocalSession();
    }
    Permission permission = DaggerInjector.get().getBootstrapPermission();
    // isLocal is checked again because the login above may have failed and left the local key in
    // place.
    if (!isLocal() && permission.canLog()) {
      flushPackets();
    }
    return true;
  }

  /**
   * Updates the key both in memory and in the stored current session, so the two stay in step.
   */
  public void updateSessionInfo(LoginResponse loginResponse, String user) {
    sessionKey = loginResponse.sessionKey;
    this.user = user;
    dao.updateCurrentSessionKey(loginResponse.sessionKey);
  }

  /**
   * Returns true only when one of the logins reports OK. ApiException and any other status give
   * false and leave the local key.
   */
  public boolean getIdForLocalSession() {
    try {
      dao.getCurrentSession();
      LoginRequest loginRequest = DaggerInjector.get().getLoginRequest();
      loginRequest.setInitialCondition(dao.getCurrentSession().initialCondition);
      LoginResponse response = DaggerInjector.get().getApiInterface()
          .login(loginRequest, authStorage.getUsername(), authStorage.getPassword());
      if (response.status == LoginResponse.Status.OK) {
        updateSessionInfo(response, authStorage.getUsername());
        return true;
      } else if (response.status == LoginResponse.Status.BAD_CREDENTIALS) {
        // Retries with the anonymous account and an empty password; on success the stored username
        // is still recorded as the user.
        response = DaggerInjector.get().getApiInterface().login(loginRequest, "anonymous@vendor.example", "");
        if (response.status == LoginResponse.Status.OK) {
          updateSessionInfo(response, authStorage.getUsername());
          return true;
        }
      }
    } catch (ApiInterface.ApiException e) {
      return false;
    }
    return false;
  }

  public void flushPackets() {
    packetUploader.trigger();
  }

  public static String generateLocalSessionKey() {
    // The key is the prefix followed by a random string.
    return SESSION_LOCAL_PREFIX + Strings.randomString();
  }

  public boolean isLocal() {
    // For example, "$local$abc" is local, while a key returned by the server without the prefix is
    // not.
    return sessionKey.startsWith(SESSION_LOCAL_PREFIX);
  }

  public void setSessionKey(String sessionKey) {
    // A null or empty key is rejected with a log entry, and the current key stays unchanged.
    if (TextUtils.isEmpty(sessionKey)) {
      LibLog.e(TAG, "Cannot set session key to empty one");
      return;
    }
    this.sessionKey = sessionKey;
  }

  public Bootstrap getBootstrap() {
    return apiResponseCache.getBootstrap();
  }

  public String getUser() {
    return user;
  }

  public boolean hasEmptyUser() {
    return TextUtils.isEmpty(user);
  }

  public boolean hasDifferentUser(String user) {
    // Comparison ignores case, so "A@x" and "a@x" count as the same user.
    return !this.user.equalsIgnoreCase(user);
  }

  public String getInitialCondition() {
    return dao.getCurrentSession().initialCondition;
  }

  /**
   * Runs on dbExecutor, one message at a time.
   */
  class SessionWorker implements Runnable {
    private BaseMessage message;

    SessionWorker(BaseMessage message) {
      this.message = message;
    }

    @Override
    public void run() {
      // A message of none of these types is not stored, but it can still trigger an upload below.
      if (message instanceof LogMessage) {
        dao.putLog((LogMessage) message);
      } else if (message instanceof ConditionMessage) {
        dao.putCondition((ConditionMessage) message);
      } else if (message instanceof CrashMessage) {
        dao.putCrash((CrashMessage) message);
      } else if (message instanceof ProblemMessage) {
        dao.putProblem((ProblemMessage) message);
      } else if (message instanceof FeedbackMessage) {
        dao.putFeedback((FeedbackMessage) message);
      }

      // upload at most once a minute unless the message has to be sent now
      long currentTime = System.currentTimeMillis();
      // For example, 59,999 ms after the last trigger this is false and 60,000 ms gives true.
      boolean timeDiffTooLong = 60000L <= (currentTime - lastPostTime);
      if (timeDiffTooLong || message.requireSendNow()) {
        LibLog.v(TAG, "Issue or more than " + Long.toString(60L) + " secs since last upload");
        // The time is reset before triggering, so the next timed upload is measured from this one.
        lastPostTime = currentTime;

        dao.startNewPacket();
        packetUploader.trigger();
      }
    }
  }
}
