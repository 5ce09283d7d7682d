package com.norvavo.android.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvavo.android.inject.DaggerInjector;

import ext.javax.inject.Inject;

/**
 * The credentials of the last successful login, kept in the SDK's preferences so that sessions
 * started offline can log in with them later.
 */
public class AuthStorage {

    static final String PREFS = "com.norvavo.android.auth";
    static final String USERNAME = "username";
    static final String PASSWORD = "password";

    @Inject Context context;

    public AuthStorage() {
        DaggerInjector.get().inject(this);
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void clean() {
        prefs().edit().clear().commit();
    }

    public void setAuth(String username, String password) {
        prefs().edit().putString(USERNAME, username).putString(PASSWORD, password).commit();
    }

    public String getUsername() {
        return prefs().getString(USERNAME, "");
    }

    public String getPassword() {
        return prefs().getString(PASSWORD, "");
    }
}
