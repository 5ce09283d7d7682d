/*
 * Static helpers shared by the mappers for reading Traxis JSON. Traxis wraps each list in an
 * object named after the collection, holding an array named after the element. array() unwraps
 * this through mapArrayKey. Missing parts come back as shared empty objects or arrays, so callers
 * can loop and chain calls without null checks. The remaining helpers read error fields, dates and
 * periods, and turn aspect ratio, audio mix and product type strings into flag bits.
 */
package com.misadex.vision.traxis.json;

import java.security.SecureRandom;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils for extracting nested elements from Traxis JSON.
 */
@SuppressWarnings({"OverlyCoupledClass"})
public final class Extractor {

  public static final String SUCCESS = "ESuccess";
  public static final String ENTITLED = "Entitled";

  private static final String PRODUCT_SUBSCRIPTION = "Subscription";
  private static final String PRODUCT_FREE = "Free";

  private static final String ASPECT_RATIO_16TO9 = "16:9";
  private static final String ASPECT_RATIO_4TO3 = "4:3";
  private static final String ASPECT_RATIO_1TO235 = "1:235";

  // Shared instances are handed out to callers, so writing into them would affect every later
  // lookup.
  private static final JSONObject EMPTY_OBJECT = new JSONObject();
  private static final JSONArray EMPTY_ARRAY = new JSONArray();

  // Source of the random index used by random().
  private static final Random RANDOM = new SecureRandom();

  // Returns the InternalError text, or the "ESuccess" sentinel when there is none. errorMessage
  // and additionalInfo follow the same pattern. An Error value that is not an object throws.
  public static String error(JSONObject json) throws JSONException {
    if (json.has("Error")) {
      JSONObject error = json.getJSONObject("Error");
      if (error.has("InternalError")) {
        return error.getString("InternalError");
      }
    }
    return SUCCESS;
  }

  public static String errorMessage(JSONObject json) throws JSONException {
    if (json.has("Error")) {
      JSONObject error = json.getJSONObject("Error");
      if (error.has("Message")) {
        return error.getString("Message");
      }
    }
    return SUCCESS;
  }

  public static String additionalInfo(JSONObject json) throws JSONException {
    if (json.has("Error")) {
      JSONObject error = json.getJSONObject("Error");
      if (error.has("AdditionalInfo")) {
        return error.getString("AdditionalInfo");
      }
    }
    return SUCCESS;
  }

  // A null json or a missing key gives 0.
  public static int resultCount(JSONObject json, String key) throws JSONException {
    if (json != null && json.has(key)) {
      JSONObject array = json.getJSONObject(key);
      return array.optInt("resultCount", 0);
    }
    return 0;
  }

  // The empty object makes opt reads return their defaults. Strict get reads on it throw.
  public static JSONObject first(JSONObject json, String key) throws JSONException {
    JSONArray array = array(json, key);
    return array.length() > 0 ? array.getJSONObject(0) : EMPTY_OBJECT;
  }

  // Picks an element uniformly from the unwrapped array, or returns the empty object when there
  // are none.
  public static JSONObject random(JSONObject json, String key) throws JSONException {
    JSONArray array = array(json, key);
    if (array.length() == 0) {
      return EMPTY_OBJECT;
    }
    int index = RANDOM.nextInt(array.length());
    return array.getJSONObject(index);
  }

  // For example, "Titles" reads json.Titles.Title and "Channels" reads json.Channels.Channel. A
  // missing outer or inner key gives the empty array.
  public static JSONArray array(JSONObject json, String key) throws JSONException {
    String arrayKey = mapArrayKey(key);
    if (json != null && json.has(key)) {
      JSONObject array = json.getJSONObject(key);
      if (array.has(arrayKey)) {
        return array.getJSONArray(arrayKey);
      }
    }
    return EMPTY_ARRAY;
  }

  // Keeps the array's order. A missing list gives a zero-length array.
  public static String[] arrayOfStrings(JSONObject json, String key) throws JSONException {
    JSONArray array = array(json, key);
    int size = array.length();
    String[] strings = new String[size];
    for (int i = 0; i < size; ++i) {
      strings[i] = array.getString(i);
    }
    return strings;
  }

  public static DateTime dateTime(JSONObject json, String key) throws JSONException {
    // Expects ISO date-times without milliseconds. Text with milliseconds fails to parse and
    // throws. A missing key gives null.
    String text = json.optString(key, null);
    return text != null ? DateTime.parse(text, ISODateTimeFormat.dateTimeNoMillis()) : null;
  }

  public static Period period(JSONObject json, String key) throws JSONException {
    String text = json.optString(key, null);
    // A missing key gives a zero period. Unparseable text throws.
    return text == null ? new Period(0L) : Period.parse(text);
  }

  // Null when there are no pictures or the first one has no Value.
  public static String firstPicture(JSONObject json) throws JSONException {
    JSONObject picture = Extractor.first(json, "Pictures");
    return picture.optString("Value", null);
  }

  // Each known ratio maps to its own bit (256, 512 or 1024), and unknown ratios give 0.
  public static int aspectRatio(JSONObject json) throws JSONException {
    String ratio = json.optString("AspectRatio");
    if (ASPECT_RATIO_16TO9.equals(ratio)) {
      return 512;
    } else if (ASPECT_RATIO_4TO3.equals(ratio)) {
      return 256;
    } else if (ASPECT_RATIO_1TO235.equals(ratio)) {
      return 1024;
    }
    return 0;
  }

  // A type of 5 or more gives 64, 3 or 4 gives 32, and anything lower or missing gives 0. For
  // example, type 4 gives 32.
  public static int audioMixType(JSONObject json) throws JSONException {
    if (!json.has("AudioMixType")) {
      return 0;
    }
    JSONObject mix = json.getJSONObject("AudioMixType");
    int type = mix.optInt("type", 0);
    if (type >= 5) {
      return 64;
    } else if (type >= 3) {
      return 32;
    }
    return 0;
  }

  // Replaces each "/" with "~~2F", so "a/b" becomes "a~~2Fb". Returns def only when the value is
  // null.
  public static String getEscapedString(JSONObject json, String key, String def) {
    String value = json.optString(key, def);
    return value != null ? value.replace("/", "~~2F") : def;
  }

  // Free gives 4194304 and Subscription gives 8388608. Both sit above the other flag bits used in
  // ContentMapper.
  public static int productType(JSONObject json) throws JSONException {
    String type = json.optString("Type");
    if (PRODUCT_FREE.equals(type)) {
      return 4194304;
    } else if (PRODUCT_SUBSCRIPTION.equals(type)) {
      return 8388608;
    }
    return 0;
  }

  public static boolean channelEntitlement(JSONObject json) throws JSONException {
    // if user has any pack that includes the channel, we consider it 'entitled'
    JSONArray products = array(json, "Products");
    return products.length() > 0;
  }

  // Keys not listed here lose their last character, so "Pictures" becomes "Picture". The key must
  // therefore be non-empty, or substring throws.
  private static String mapArrayKey(final String key) {
    if ("Categories".equals(key) || "ChildCategories".equals(key)) {
      return "Category";
    } else if ("SeriesCollection".equals(key) || "ParentSeriesCollection".equals(key)
        || "ChildSeriesCollection".equals(key)) {
      return "Series";
    } else if ("ChildRecordings".equals(key) || "ParentRecordings".equals(key)) {
      return "Recording";
    } else if ("CustomProperties".equals(key)) {
      return "CustomProperty";
    } else if ("OfferPrice".equals(key)) {
      return "Offer";
    } else if ("PreviewContents".equals(key)) {
      return "Content";
    } else if ("Aliases".equals(key)) {
      return "Alias";
    } else if ("NamedProperties".equals(key)) {
      return "Property";
    } else if ("Titles".equals(key) || "Features".equals(key)) {
      return "Title";
    }
    // plural key: the array holds the singular form
    return key.substring(0, key.length() - 1);
  }

}
