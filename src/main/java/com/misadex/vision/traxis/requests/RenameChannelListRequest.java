/*
 * Renames a channel list through the update_channel_list template. The constructor stores the list
 * id and the new name, and getTemplateContext adds them to the base context as channelListId and
 * name. Reply handling is left to TrueTraxisRequest, whose listener receives a Boolean.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;

import java.util.Map;

/**
 * Rename a channel list.
 */
public class RenameChannelListRequest extends TrueTraxisRequest {

    private final String mName;
    private final String mChannelListId;

    /**
     * Neither the id nor the name is checked, so null values go into the template context as they
     * are.
     */
    public RenameChannelListRequest(String id, String name, AuthContext<Profile> authContext,
            Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(R.raw.update_channel_list, authContext, listener, errorListener);
        mName = name;
        mChannelListId = id;
    }

    @Override protected Map<String, Object> getTemplateContext() {
        Map<String, Object> map = super.getTemplateContext();
        map.put("name", mName);
        map.put("channelListId", mChannelListId);
        return map;
    }
}
