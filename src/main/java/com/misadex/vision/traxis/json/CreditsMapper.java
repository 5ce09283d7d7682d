/*
 * Builds a Credits value from the Credits array, collecting display names for actors and for
 * directors in their original order. Entries of any other type are dropped.
 */
package com.misadex.vision.traxis.json;

import ch.brironex.tv.data.traxis.model.Credits;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CreditsMapper {

  private static final String CREDITS_ACTOR = "ACTOR";
  private static final String CREDITS_DIRECTOR = "DIRECTOR";
  private static final String CREDITS_DIRECTOR_ALT = "DIRECTOR-DISPLAY";
  private static final String CREDITS_EMPTY_VALUE = "-";

  public static Credits fromJSON(JSONObject json) throws JSONException {
    JSONArray array = Extractor.array(json, "Credits");
    if (array.length() == 0) {
      return Credits.emptyCredits();
    }
    List<String> actors = new ArrayList<>();
    List<String> directors = new ArrayList<>();
    for (int i = 0, size = array.length(); i < size; ++i) {
      JSONObject credits = array.getJSONObject(i);
      String givenName = credits.optString("givenName");
      // A given name of "-" drops the whole entry, even when it has a family name.
      if (CREDITS_EMPTY_VALUE.equals(givenName)) {
        continue;
      }

      String type = credits.optString("type");
      String familyName = credits.optString("familyName");
      // Given and family names are joined with a space, so "Anna" and "Meier" become "Anna Meier".
      if (!Strings.isNullOrEmpty(familyName)) {
        givenName = Joiner.on(" ").skipNulls().join(givenName, familyName);
      }

      if (CREDITS_ACTOR.equals(type)) {
        actors.add(givenName);
      } else if (CREDITS_DIRECTOR.equals(type) || CREDITS_DIRECTOR_ALT.equals(type)) {
        directors.add(givenName);
      }
    }
    return new Credits(actors, directors);
  }

}
