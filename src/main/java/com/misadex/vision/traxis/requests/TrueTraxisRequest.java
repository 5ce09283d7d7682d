/*
 * Base for requests whose success only needs to be signalled: any response that reaches parsing
 * becomes Boolean.TRUE, and the body is never read.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

abstract class TrueTraxisRequest extends TraxisRequest<Boolean> {
    protected TrueTraxisRequest(final int template,
                                final AuthContext authContext,
                                final Response.Listener<Boolean> listener,
                                final Response.ErrorListener errorListener) {
        super(template, authContext, listener, errorListener);
    }

    @Override
    protected final Response<Boolean> parseNetworkResponse(final NetworkResponse response) {
        // Passing null skips body logging; the status code and length are still logged.
        dumpResponse(response, null);

        return Response.success(Boolean.TRUE, HttpHeaderParser.parseCacheHeaders(response));
    }
}
