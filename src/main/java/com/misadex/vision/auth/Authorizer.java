/*
 * Base class for asynchronous authorization steps that produce a result of type T. Subclasses
 * implement the four-argument authorize, and the shorter overloads pass null for whatever they
 * omit. Outcomes reach the optional listeners through deliverResult and deliverError.
 * buildVolleyErrorListener adapts Volley error callbacks into deliverError.
 */
package com.misadex.vision.auth;

import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class Authorizer<T> {

    protected static final String TAG = "Authorizer";

    private Listener<T> mListener;
    private ErrorListener mErrorListener;

    public Authorizer() { }

    public Authorizer(final Authorizer.Listener<T> listener,
                      final Authorizer.ErrorListener errorListener) {

        setListener(listener);
        setErrorListener(errorListener);

    }

    public void setListener(final Authorizer.Listener<T> listener) {
        mListener = listener;
    }

    public void setErrorListener(final Authorizer.ErrorListener listener) {
        mErrorListener = listener;
    }

    public void authorize() {
        authorize(null, null, null);
    }

    public void authorize(final TokenInfo restoreToken) {
        authorize(restoreToken, null, null);
    }

    /**
     * Passes its second argument as the last parameter, leaving pinNumber null.
     */
    public void authorize(final TokenInfo restoreToken, final String defaultToken) {
        authorize(restoreToken, null, defaultToken);
    }

    public abstract void authorize(final TokenInfo restoreToken,
                                   final String pinNumber,
                                   final String defaultMessage);

    /**
     * With no listener set, the result is dropped silently. The same holds for errors in
     * deliverError.
     */
    protected void deliverResult(T result) {

        if (mListener != null) {
            mListener.onAuthorization(result);
        }

    }

    protected void deliverError(VolleyError error) {

        if (mErrorListener != null) {
            mErrorListener.onAuthorizationError(error);
        }

    }

    /**
     * Returns a new adapter on each call. Because it reads mErrorListener only when an error
     * arrives, a listener set later still receives the error.
     */
    protected Response.ErrorListener buildVolleyErrorListener() {

        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                deliverError(error);

            }

        };

    }

    public interface Listener<T> {
        public void onAuthorization(T data);
    }

    public interface ErrorListener {
        public void onAuthorizationError(VolleyError error);
    }

}
