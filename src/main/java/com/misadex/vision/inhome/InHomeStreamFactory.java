/*
 * Creates Volley requests that resolve a Stream, either for a Channel or for a content id with its
 * content type. Each public entry point passes its arguments straight to a private default
 * variant, which builds a PlaylistRequest. The success and error listeners go unchanged to the
 * built request, and the built request is returned to the caller.
 */
package com.misadex.vision.inhome;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Stream;

import com.android.volley.Request;
import com.android.volley.Response;
import com.misadex.vision.traxis.requests.PlaylistRequest;

public class InHomeStreamFactory {
    public static Request forChannel(Channel channel, Response.Listener<Stream> listener, Response.ErrorListener errorListener, Object tag) {
        return forChannelDefault(channel, listener, errorListener);
    }

    public static Request forContent(String contentId, String contentType, Response.Listener<Stream> listener, Response.ErrorListener errorListener, Object tag) {
        return forContentDefault(contentId, contentType, listener, errorListener);
    }

    private static Request forChannelDefault(Channel channel, Response.Listener<Stream> listener, Response.ErrorListener errorListener) {
        return PlaylistRequest.forChannel(channel, listener, errorListener);
    }

    private static Request forContentDefault(String contentId, String contentType, Response.Listener<Stream> listener, Response.ErrorListener errorListener) {
        return PlaylistRequest.forContent(contentId, contentType, listener, errorListener);
    }
}
