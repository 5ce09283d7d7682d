/*
 * Creates a named channel list on the server and returns a ChannelList built locally.
 * getTemplateContext sends only the name. parseJSONResponse reads just the new list's id from the
 * reply. It joins that id with the name and profile id stored at construction.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.traxis.model.ChannelList;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateChannelListRequest extends TraxisRequest<ChannelList> {
  private final String mName;
  private final String mProfileId;

  public CreateChannelListRequest(
          String name,
          AuthContext<Profile> authContext,
          Response.Listener<ChannelList> listener,
          Response.ErrorListener errorListener) {
    super(R.raw.create_channel_list, authContext, listener, errorListener);

    mName = name;
    // The profile id is captured when the request is created, because the reply is read only for
    // the list id, so the owner id for the result must come from here.
    mProfileId = authContext.id;
  }

  @Override
  protected Map<String, Object> getTemplateContext() {
    final Map<String, Object> ctx = super.getTemplateContext();
    ctx.put("name", mName);
    return ctx;
  }

  @Override
  protected Response<ChannelList> parseJSONResponse(NetworkResponse networkResponse, JSONObject response) {
    try {
      final JSONObject channelListObject = response.getJSONObject("ChannelList");
      final String channelListId = channelListObject.getString("id");
      // The new list starts with no channels; Collections.EMPTY_LIST is the raw, immutable empty
      // list.
      final ChannelList channelList = new ChannelList(channelListId, mProfileId, mName, Collections.EMPTY_LIST);

      return Response.success(channelList, HttpHeaderParser.parseCacheHeaders(networkResponse));

    } catch (JSONException e) {
      // A missing ChannelList object or id is reported as a plain VolleyError here, not as a
      // ParseError.
      return Response.error(new VolleyError(e));
    }
  }
}
