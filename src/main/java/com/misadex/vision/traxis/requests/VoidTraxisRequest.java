/*
 * Base for requests that return no value. An empty reply succeeds at once with null, while a
 * non-empty one goes through TraxisRequest's full JSON parsing so subclasses can still check it.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

abstract class VoidTraxisRequest extends TraxisRequest<Void> {
    protected VoidTraxisRequest(final int template,
                                final AuthContext authContext,
                                final Response.Listener<Void> listener,
                                final Response.ErrorListener errorListener) {
        super(template, authContext, listener, errorListener);
    }

    @Override
    protected final Response<Void> parseNetworkResponse(final NetworkResponse response) {
        // Declared final, so subclasses control only what a non-empty body must contain.
        if (response.data.length > 0) {
            return super.parseNetworkResponse(response);
        }

        dumpResponse(response, null);

        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }
}
