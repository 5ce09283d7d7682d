/*
 * Deletes one private channel list, identified by the id given at construction, by adding that id
 * to the template context used with the delete_private_channel_list raw resource.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;

import java.util.Map;

public class DeletePrivateChannelListRequest extends TrueTraxisRequest {

    private final String mChannelListId;

    public DeletePrivateChannelListRequest(String channelListId, AuthContext<Profile> authContext,
            Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(R.raw.delete_private_channel_list, authContext, listener, errorListener);
        mChannelListId = channelListId;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        // Adds the list id under "channelListId" on top of the entries the superclass context
        // already holds.
        context.put("channelListId", mChannelListId);
        return context;
    }

}
