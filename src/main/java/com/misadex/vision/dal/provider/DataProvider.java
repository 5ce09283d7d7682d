/*
 * Base for data providers that queue requests through Traxis and log each one under the concrete
 * subclass's simple name. Cancelable requests carry a per-instance key, so cancelAll drops only
 * this provider's requests.
 */
package com.misadex.vision.dal.provider;

import android.util.Log;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Request;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;

public abstract class DataProvider {

    /**
     * Identity hash of this instance, used as the grouping key passed to Traxis.
     */
    private final int mId = System.identityHashCode(this);
    private final String mTag = getClass().getSimpleName();

    protected void addRequest(Request request) {
        Log.d(mTag, "Adding request: " + request);
        Traxis.add(request, mId);
    }

    protected void addNonCancelableRequest(Request request) {
        Log.d(mTag, "Adding non-cancelable request: " + request);
        Traxis.add(request);
    }

    protected String getTag() {
        return mTag;
    }

    public void cancelAll() {
        Traxis.cancelAll(mId);
    }

    public AuthContext<Profile> getAuthContext() {
        return AuthManager.getInstance().getProfileContext();
    }
}
