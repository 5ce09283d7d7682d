/*
 * Fetches the customer's private recordings and maps each element of the Recordings array with
 * RecordingsMapper. Elements the mapper returns as null are skipped, so the list can be shorter
 * than the array; otherwise the order follows the array.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Recording;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Extractor;
import com.misadex.vision.traxis.json.RecordingsMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerPrivateRecordingsRequest extends TraxisRequest<List<Recording>> {

  public CustomerPrivateRecordingsRequest(
      AuthContext<Profile> authContext,
      Response.Listener<List<Recording>> listener,
      Response.ErrorListener errorListener
  ) {
    super(R.raw.get_private_recordings, authContext, listener, errorListener);
  }

  @Override
  protected Response<List<Recording>> parseJSONResponse(NetworkResponse networkResponse, JSONObject response) {
    // A JSONException from the extractor or from any single element throws away the whole list and
    // reports a ParseError; there is no partial result.
    try {

      final List<Recording> recordingList = new ArrayList<>();

      final JSONArray recordings = Extractor.array(response, "Recordings");

      for (int i = 0; i < recordings.length(); i++) {
        final JSONObject reccordingObject = recordings.getJSONObject(i);
        final Recording recording = RecordingsMapper.fromJSON(reccordingObject);

        // For example, three elements whose middle one maps to null give a two-item list.
        if (recording == null) {
          continue;
        }

        recordingList.add(recording);
      }

      return Response.success(recordingList, HttpHeaderParser.parseCacheHeaders(networkResponse));
    } catch (JSONException e) {
      return Response.error(new ParseError(e));
    }
  }
}
