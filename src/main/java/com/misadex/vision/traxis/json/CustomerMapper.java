/*
 * Maps Traxis customer JSON to a Customer: the id, barred state, recording quotas, ingest id taken
 * from the aliases, and recording opt-in date.
 */
package com.misadex.vision.traxis.json;

import ch.brironex.tv.data.traxis.model.Customer;

import com.google.common.base.Strings;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CustomerMapper {

  private static final String INGEST_ID_TYPE = "IngestId";
  private static final String INGEST_ID_AUTHORITY = "Traxis";
  private static final String NO_INGEST_ID = "n/a";
  /**
   * A customer whose IsBarred is missing is treated as barred.
   */
  private static final boolean BARRED_DEFAULT = true;

  public static Customer fromJSON(JSONObject json) throws JSONException {
    String id = json.optString("id");
    boolean barred = json.optBoolean("IsBarred", BARRED_DEFAULT);
    // -1 marks a quota the server did not report.
    int npvrQuota = json.optInt("NpvrQuota", -1);
    int npvrQuotaRemaining = json.optInt("NpvrQuotaRemaining", -1);
    String ingestId = extractIngestIdFromAliases(Extractor.array(json, "Aliases"));
    // Null when the customer has no opt-in date.
    DateTime recordingOptInDate = Extractor.dateTime(json, "RecordingOptInDate");
    return new Customer(id, ingestId, barred, npvrQuota, npvrQuotaRemaining, recordingOptInDate);
  }

  /**
   * Returns the first alias whose type is IngestId and authority is Traxis and whose value is
   * non-empty. If there is none, returns "n/a".
   */
  private static String extractIngestIdFromAliases(JSONArray array) throws JSONException {
    for (int i = 0; i < array.length(); i++) {
      JSONObject alias = array.getJSONObject(i);
      String value = alias.optString("Value");
      String type = alias.optString("type");
      String authority = alias.optString("authority");
      if (INGEST_ID_TYPE.equals(type) && INGEST_ID_AUTHORITY.equals(authority) && !Strings.isNullOrEmpty(value)) {
        return value;
      }
    }
    return NO_INGEST_ID;
  }

}
