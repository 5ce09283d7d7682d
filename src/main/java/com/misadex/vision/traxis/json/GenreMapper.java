/*
 * Reads the Genres array into a map with at most two entries: ordinal 0 is stored under "category"
 * and the other ordinals below 2 under "genre". Each entry is a pair of Value and type.
 */
package com.misadex.vision.traxis.json;

import android.util.Pair;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GenreMapper {

  public static final String CATEGORY = "category";
  public static final String GENRE = "genre";

  public static HashMap<String, Pair<String, String>> fromJSON(JSONObject json) throws JSONException {
    JSONArray array = Extractor.array(json, "Genres");
    HashMap<String, Pair<String, String>> map = new HashMap<>();
    for (int i = 0, size = array.length(); i < size; i++) {
      JSONObject genres = array.getJSONObject(i);
      // A missing ordinal defaults to 99 and is skipped. A later entry with the same role
      // overwrites an earlier one.
      int ordinal = genres.optInt("ordinal", 99);
      if (ordinal >= 2) {
        continue;
      }
      map.put(ordinal == 0 ? CATEGORY : GENRE,
          new Pair<>(genres.optString("Value"),
              genres.optString("type")
          ));
    }
    return map;
  }

}
