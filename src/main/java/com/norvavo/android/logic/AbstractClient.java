/*
 * Owns the session that collects crash, log and condition messages, and drives login. The
 * constructor takes the context and condition watcher from the injector and creates a session
 * seeded with a full condition snapshot. A successful login updates or replaces the session,
 * queues it for online mode, re-authenticates stored local sessions and calls the subclass's
 * finalizeLogin. A non-OK status calls finish instead. An API exception yields a default response
 * and calls neither. Online switches run on a single-thread executor, so they happen one at a time
 * in submission order.
 */
package com.norvavo.android.logic;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.db.DbInterface;
import com.norvavo.android.exception.CaughtExceptionInterface;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.messages.ConditionMessage;
import com.norvavo.android.messages.CrashMessage;
import com.norvavo.android.messages.LogMessage;
import com.norvavo.android.protocol.ApiInterface;
import com.norvavo.android.protocol.ApiResponseCache;
import com.norvavo.android.protocol.login.LoginRequest;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.protocol.model.BootstrapConfiguration;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.session.Session;
import com.norvavo.android.util.Common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Base client that manages the active session, login and condition watching.
 */
public abstract class AbstractClient implements CaughtExceptionInterface {

    public static final String TAG = AbstractClient.class.getSimpleName();

    /**
     * Public and set once in the constructor. It is used as the context for toasts.
     */
    public Context context;

    /**
     * Every crash, log and condition message goes through this session. login replaces it when a
     * different user signs in on an online session.
     */
    protected Session activeSession;
    protected ConditionWatcher conditionWatcher;

    /**
     * With a single worker thread, queued online switches run one after another, off the caller's
     * thread.
     */
    protected ExecutorService switchToOnlineModeExecutor = Executors.newSingleThreadExecutor();

    public AbstractClient() {
        context = DaggerInjector.get().getContext();
        conditionWatcher = DaggerInjector.get().getConditionWatcher();
        // The snapshot is taken on the constructing thread, because getFullCondition acquires each
        // condition right away.
        activeSession = Session.create(ConditionWatcher.getFullCondition().toString());
    }

    public void reportCrash(final Throwable t) {
        // A null throwable is ignored, and no message is queued.
        if (t == null)
            return;

        Session session = getActiveSession();

        // This goes through android.util.Log directly, so it is printed even while the
        // client-logging flag silences LibLog.
        Log.i(TAG, "Reporting crash to Applause.");

        CrashMessage crashMessage = new CrashMessage();
        crashMessage.setMessage(t);
        crashMessage.setDebugInfo(t);
        session.putMessage(crashMessage);
    }

    /**
     * Variant for crashes described as text; the debug-info string is converted with
     * DebugInfo.fromString.
     */
    public void reportCrash(final String description, final String debugInfo) {
        Session session = getActiveSession();

        Log.i(TAG, "Reporting crash to Applause.");

        CrashMessage crashMessage = new CrashMessage();
        crashMessage.setMessage(description);
        crashMessage.setDebugInfo(DebugInfo.fromString(debugInfo));
        session.putMessage(crashMessage);
    }

    public void putLog(long timestamp, String level, String message, String tag, DebugInfo debugInfo) {
        // There are two gates. The injected bootstrap permission must allow logging, and
        // isLevelAtLeast must accept the level against the active session's configured minimum. A
        // record failing either gate is dropped silently.
        if (!DaggerInjector.get().getBootstrapPermission().canLog())
            return;


        if (BootstrapConfiguration.isLevelAtLeast(level, activeSession.getBootstrap().getConfiguration().getMinLogLevel())) {
            LogMessage logMessage = new LogMessage();
            logMessage.setTimestamp(timestamp);
            logMessage.setLevel(level);
            logMessage.setMessage(message);
            logMessage.setTag(tag);
            logMessage.setDebugInfo(debugInfo);

            activeSession.putMessage(logMessage);
        }
    }

    public Session getActiveSession() {
        return this.activeSession;
    }

    public void putCondition(final JSONObject condition, final BootstrapConfiguration.Filter filter) {
        // A condition is queued only if its filter is in the active session's condition filter
        // set. Its timestamp is taken when it is queued, not when it was sampled.
        if (activeSession.getBootstrap().getConfiguration().getConditionFilter().contains(filter)) {
            ConditionMessage message = new ConditionMessage(condition);
            message.setTimestamp(Common.getCurrentTimestamp());
            activeSession.putMessage(message);
        }
    }

    public void onNetworkConnection() {
        LibLog.i(TAG, "Applause detected network connection.");
        // A local session is switched online asynchronously. An online session flushes its
        // buffered packets on the calling thread.
        if (activeSession.isLocal()) {
            LibLog.d(TAG, "Active session switching to online mode");
            switchToOnlineMode(activeSession);
        } else {
            LibLog.d(TAG, "Active session flushing packets");
            activeSession.flushPackets();
        }
    }

    /**
     * Unhooks all condition watchers.
     */
    protected void finish() {
        // Called after a non-OK login status. QaClient also clears notifications before this runs.
        conditionWatcher.unhookAll();
        LibLog.d(TAG, "Finished work for Applause client");
    }

    /**
     * Logs in with the given credentials and updates the active session.
     * @param username username to log in with
     * @param password password to log in with
     * @return the login response, or a default one with status API_EXCEPTION if the request failed.
     */
    public LoginResponse login(String username, String password) {

        AuthStorage authStorage = DaggerInjector.get().getAuthStorage();
        // Stored credentials are cleared before the request. A failed or aborted login therefore
        // leaves none stored, and only an OK response stores new ones.
        authStorage.clean();

        ApiResponseCache cache = DaggerInjector.get().getApiResponseCache();

        try {
            LoginRequest request = DaggerInjector.get().getLoginRequest();
            // For a different user, a fresh full condition is sampled. For the same user, the
            // session's original initial condition is reused.
            boolean differentUser = activeSession.hasDifferentUser(username);

            String initialCondition = differentUser ? ConditionWatcher.getFullCondition().toString() :
                                                      activeSession.getInitialCondition();
            request.setInitialCondition(initialCondition);
            ApiInterface apiInterface = DaggerInjector.get().getApiInterface();
            LoginResponse response = apiInterface.login(request, username, password);
            // The response is cached whatever its status.
            cache.setLoginResponse(response);

            if (response.status == LoginResponse.Status.OK) {
                authStorage.setAuth(username, password);

                // Only an online session is replaced for a new user. A local session is kept and
                // receives the new user's info through updateSessionInfo.
                if (!activeSession.isLocal() && differentUser) {
                    LibLog.d(TAG, "Creating new session as user has changed");
                    activeSession = Session.create(initialCondition);
                }

                activeSession.updateSessionInfo(response, username);
                // This only queues the switch. setOfflineSessions and finalizeLogin then run on
                // the calling thread without waiting for it.
                switchToOnlineMode(activeSession);

                // If re-logging the stored sessions fails, the failure is only logged and
                // finalizeLogin still runs.
                try {
                    setOfflineSessions(username, password, request);
                } catch (ApiInterface.ApiException e) {
                    Log.w(TAG, "Could not log in again for stored local sessions", e);
                }
                finalizeLogin();

            } else {
                // For BAD_ENVIRONMENT a short toast is shown first. Every non-OK status then ends
                // in finish, which unhooks all condition watchers.
                if (response.status == LoginResponse.Status.BAD_ENVIRONMENT) {
                    Toast.makeText(context, "Your device has not been recognized. Consult " +
                                    "https://sdk.vendor.example/" + " for more information.",
                            Toast.LENGTH_SHORT).show();
                }

                finish();
            }
            return response;

        } catch (ApiInterface.ApiException e) {
            // fall back to a default response
            LoginResponse response = LoginResponse.getDefault();
            // The default response is marked API_EXCEPTION and cached like a real one. The session
            // key is taken from it, and finish and finalizeLogin are skipped.
            response.status = LoginResponse.Status.API_EXCEPTION;
            cache.setLoginResponse(response);

            activeSession.setSessionKey(response.sessionKey);

            return response;
        }
    }

    abstract public void scheduleLogin(String apiKey, Version version);

    /**
     * Logs in again for each stored local session and saves the new session key.
     * @param username String for username
     * @param password String for password
     * @param request login request to send
     * @throws ApiInterface.ApiException
     */
    /* package */ void setOfflineSessions(String username, String password, LoginRequest request) throws ApiInterface.ApiException {
        DbInterface db = DaggerInjector.get().getDbInterface();
        ApiInterface apiInterface = DaggerInjector.get().getApiInterface();
        // One login call is made per stored local session, reusing the same request. Only OK
        // responses overwrite that session's key. An exception stops the loop, and keys already
        // updated stay saved.
        for (com.norvavo.android.db.Session session : db.getLocalSessions()) {
            LoginResponse response = apiInterface.login(request, username, password);

            if (response.status == LoginResponse.Status.OK) {
                session.sessionKey = response.sessionKey;
                db.updateLocalSession(session);
            }
        }
    }

    /**
     * Switches the given session to online mode on a background executor.
     * @param session {@link com.norvavo.android.session.Session Session} to toggle online
     */
    public void switchToOnlineMode(final Session session) {
        // Returns as soon as the task is queued; the switch itself happens later on the executor
        // thread.
        switchToOnlineModeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                session.switchToOnlineMode();
            }
        });
    }

    protected abstract void finalizeLogin();
}
