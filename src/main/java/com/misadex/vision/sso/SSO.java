/*
 * Holds a process-wide singleton that owns one Volley request queue and reads the SSO host and
 * client credentials from the default shared preferences. init must run once with the Application
 * before getInstance. Every static helper (add, cancelAll, getDefaultQueue, getSSOEndpoint,
 * getSSOCredentials) goes through getInstance, so each fails its null check until then. Request
 * classes build their URLs from getSSOEndpoint. Callers queue requests through add, optionally
 * tagged, so a later cancelAll(tag) drops them together.
 */
package com.misadex.vision.sso;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.common.base.Preconditions;

public final class SSO {

    private static SSO INSTANCE;

    private static final String SSO_BASE_URL = "https://%1$s/V00/00";
    private static final String SSO_DEFAULT_HOST = "login-api.sso.example";

    private static final String PREF_KEY_OAUTH_CLIENT_ID = "pref_key_oauth_client_id";
    private static final String PREF_KEY_SSO_PASSWORD = "pref_key_sso_password";

    private final RequestQueue mRequestQueue;
    private final Context mContext;

    public SSO(Context context) {
        // Using the application context lets the long-lived queue and the preference lookups
        // outlive whatever component passed the context in.
        mContext = context.getApplicationContext();
        mRequestQueue = Volley.newRequestQueue(mContext);
    }

    /**
     * Being synchronized and null-checked, repeated init calls keep the first instance and later
     * calls do nothing.
     */
    public static synchronized void init(Application application) {
        if (INSTANCE == null) {
            INSTANCE = new SSO(application);
        }
    }

    public static SSO getInstance() {
        Preconditions.checkNotNull(INSTANCE, "SSO is not yet initialized, ensure to call SSO.init before using it");
        return INSTANCE;
    }

    public static RequestQueue getDefaultQueue() {
        return getInstance().getRequestQueue();
    }

    public static void add(Request request) {
        add(request, null);
    }

    public static void add(Request request, Object tag) {
        // A tag already on the request wins. The given tag is applied only when the request has
        // none, and a null tag leaves the request untouched.
        if (tag != null && request.getTag() == null) {
            request.setTag(tag);
        }
        getDefaultQueue().add(request);
    }

    public static void cancelAll(Object tag) {
        getDefaultQueue().cancelAll(tag);
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public static String getSSOEndpoint() {
        return getInstance().getEndpoint();
    }

    public static String getSSOCredentials() {
        return getInstance().getCredentials();
    }

    public String getEndpoint() {
        // Preferences are read on every call, so a changed pref_key_sso_host takes effect for the
        // next request that is built, without calling init again.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String host = preferences.getString("pref_key_sso_host", SSO_DEFAULT_HOST);
        return String.format(SSO_BASE_URL, host);
    }

    public String getCredentials() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String clientId = preferences.getString(PREF_KEY_OAUTH_CLIENT_ID, "YOUR_OAUTH_CLIENT_ID");
        String clientSecret = preferences.getString(PREF_KEY_SSO_PASSWORD, "YOUR_SSO_PASSWORD");
        // The pair is joined as clientId:secret. When nothing is stored, the two default strings
        // are used instead.
        return String.format("%s:%s", clientId, clientSecret);
    }
}
