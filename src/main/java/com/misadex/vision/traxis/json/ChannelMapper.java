/*
 * Converts Traxis channel JSON into Channel objects and supports a compact JSON round trip through
 * toSimpleJSON and fromSimpleJSON. fromJSON reads the first rolling buffer and that buffer's first
 * product. When either is missing, Extractor.first returns an empty object, so the optional reads
 * fall back to their defaults. The buffer's ISO-8601 duration into the past is converted to
 * milliseconds.
 */
package com.misadex.vision.traxis.json;

import ch.brironex.tv.data.traxis.model.Channel;

import org.joda.time.DateTime;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelMapper {

  private static final String HREF_LOCATION_RESTRICTIONS = "urn:eventis:metadata:cs:TagTypeCS:2010:location.blocked";
  private static final String EMPTY_DURATION = "PT0H";

  /**
   * Parses ISO-8601 period strings such as "PT2H".
   */
  private static final PeriodFormatter FORMATTER = ISOPeriodFormat.standard();
  /**
   * The epoch anchor lets periods with months or years turn into a concrete duration in
   * milliseconds.
   */
  private static final DateTime ZERO = new DateTime(0L);

  public static Channel[] allChannelFromJSON(JSONObject json) throws JSONException {
    JSONArray channelArray = Extractor.array(json, "Channels");
    int size = channelArray.length();
    Channel[] allChannels = new Channel[size];
    for (int i = 0; i < size; i++) {
      allChannels[i] = fromJSON(channelArray.getJSONObject(i));
    }
    return allChannels;
  }

  public static Channel fromJSON(JSONObject json) throws JSONException {
    JSONObject rollingBuffer = Extractor.first(json, "RollingBuffers");
    JSONObject product = Extractor.first(rollingBuffer, "Products");
    // With no product, "PT0H" makes the buffer duration 0 ms.
    String duration = product.optString("RelationDurationIntoPast", EMPTY_DURATION);
    String name = json.optString("Name", "Unknown");
    // A duration of "PT2H" becomes 7,200,000 ms. The channel counts as entitled when it has any
    // Products, and it is flagged as MySports when its name contains that text.
    return new Channel(
        json.getString("id"),
        name,
        json.optBoolean("Blocked", false),
        Extractor.channelEntitlement(json),
        json.optBoolean("IsViewableOnCpe", true),
        json.optBoolean("IsNetworkRecordingAllowed", true),
        json.optBoolean("IsOnRecordingOptinList", false),
        Extractor.firstPicture(json),
        rollingBuffer.optString("id"),
        (int) FORMATTER.parsePeriod(duration).toDurationFrom(ZERO).getMillis(),
        json.optBoolean("IsAdult"),
        getLocationRestrictionsFromProps(json),
        json.optInt("LogicalChannelNumber"),
        name.contains("MySports")
    );
  }

  /**
   * Writes the keys that fromSimpleJSON reads with getString and getBoolean. The adult flag and
   * location restriction are not stored here.
   */
  public static JSONObject toSimpleJSON(Channel channel) throws JSONException {
    return new JSONObject()
        .put("id", channel.id)
        .put("name", channel.name)
        .put("blocked", channel.isBlocked)
        .put("entitled", channel.isEntitled)
        .put("viewable", channel.isViewableOnCpe)
        .put("recordable", channel.isNetworkRecordingAllowed)
        .put("isOptIn", channel.isOnRecordingOptInList)
        .put("posterUrl", channel.posterUrl)
        .put("bufferId", channel.rollingBufferId)
        .put("bufferDuration", channel.rollingBufferDuration)
        .put("lcn", channel.lcn)
        .put("isMySportsChannel", channel.isMySportsChannel);
  }

  /**
   * Throws JSONException when any required key is missing. posterUrl and bufferId fall back to
   * empty strings, and bufferDuration falls back to 0.
   */
  public static Channel fromSimpleJSON(JSONObject json) throws JSONException {
    return new Channel(
        json.getString("id"),
        json.getString("name"),
        json.getBoolean("blocked"),
        json.getBoolean("entitled"),
        json.getBoolean("viewable"),
        json.getBoolean("recordable"),
        json.getBoolean("isOptIn"),
        json.optString("posterUrl"),
        json.optString("bufferId"),
        json.optInt("bufferDuration", 0),
        json.optBoolean("IsAdult"),
        getLocationRestrictionsFromProps(json),
        json.optInt("lcn"),
        json.getBoolean("isMySportsChannel")
    );
  }

  /**
   * Returns 1 for "InCountry", 2 for "OutOfCountry" and 0 otherwise, and the last matching
   * property wins. A property without a Value is skipped. A malformed entry ends the scan but
   * keeps what was found so far.
   */
  private static int getLocationRestrictionsFromProps(JSONObject json) {
    int restriction = 0;
    try {
      JSONArray properties = Extractor.array(json, "CustomProperties");
      for (int i = 0, size = properties.length(); i < size; i++) {
        JSONObject property = properties.getJSONObject(i);
        String href = property.getString("href");
        if (HREF_LOCATION_RESTRICTIONS.equals(href)) {
          try {
            String value = property.getString("Value");
            if (value.equals("InCountry")) {
              restriction = 1;
            } else if (value.equals("OutOfCountry")) {
              restriction = 2;
            }
          } catch (JSONException ignored) {
          }
        }
      }
    } catch (JSONException ignored) {
      // keep what was found so far
    }
    return restriction;
  }

}
