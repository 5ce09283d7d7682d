/*
 * Builds category containers from Traxis category JSON. Each of the four builders reads the same
 * header fields: id, name (default "Untitled"), synopsis, first picture and adult flag. Each one
 * also sets a total from the reported resultCount and classifies the category with
 * typeFromProperties. Only fromJSON and seriesCategoryFromJSON fill in items, through MediaMapper
 * and SeriesMapper. The two "all" builders return an empty container that carries only the header
 * and total. Missing lists come back from Extractor as empty arrays, so the loops then add
 * nothing.
 */
package com.misadex.vision.traxis.json;

import ch.brironex.tv.data.traxis.model.ExtendedMediaArray;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MediaArray;
import ch.brironex.tv.data.traxis.model.Series;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unchecked"})
public final class CategoryMapper {

  private static final String PROPERTY_PERSONAL = "IsPersonal";
  private static final String GROUP_ALL = "AllMovies";
  private static final String GROUP_ALL_SERIES = "AZCategory";
  private static final String GROUP_RANKING = "DisplayAsRanking";
  private static final String GROUP_NEW = "NewMoviesCategory";
  private static final String GROUP_LAST_CHANCE = "Last Chance";
  private static final String GROUP_RECOMMENDATIONS = "ContainsVODRecommendations";
  private static final String GROUP_PURCHASED = "ContainsVODPurchasedTitles";
  // Matching this href alone is not enough: isWatchListCategory also needs the property's Value to
  // contain "WishList".
  private static final String GROUP_WATCH_LIST = "urn:eventis:metadata:cs:PropertyCS:2010:DynamicQuery.TitlesBRS";

  public static MediaArray<MediaArray<Media>> allCategoryFromJSON(final JSONObject json) throws JSONException {
    final MediaArray<MediaArray<Media>> array = new MediaArray<>(
        json.getString("id"),
        json.optString("Name", "Untitled"),
        json.optString("ShortSynopsis"),
        Extractor.firstPicture(json),
        json.optBoolean("IsAdult", false),
        typeFromProperties(json));
    // The total is the server's resultCount under Titles, not the number of items held, and it is
    // 0 when Titles is absent.
    array.total = total(json);
    return array;
  }

  public static MediaArray<Media> fromJSON(final JSONObject json) throws JSONException {
    MediaArray<Media> array = new MediaArray<>(
        json.getString("id"),
        json.optString("Name", "Untitled"),
        json.optString("ShortSynopsis"),
        Extractor.firstPicture(json),
        json.optBoolean("IsAdult", false),
        typeFromProperties(json));
    array.total = total(json);

    // When Titles is missing, Extractor.array yields an empty array, so the category ends up with
    // no items.
    JSONArray titles = Extractor.array(json, "Titles");
    for (int i = 0, size = titles.length(); i < size; i++) {
      array.add(MediaMapper.fromJSONTitle(titles.getJSONObject(i)));
    }
    return array;
  }

  public static MediaArray<MediaArray<Series>> seriesAllCategoryFromJSON(final JSONObject json) throws JSONException {
    final MediaArray<MediaArray<Series>> array = new MediaArray<>(
        json.getString("id"),
        json.optString("Name", "Untitled"),
        json.optString("ShortSynopsis"),
        Extractor.firstPicture(json),
        json.optBoolean("IsAdult", false),
        typeFromProperties(json));
    array.total = total(json);
    return array;
  }

  public static ExtendedMediaArray<Series> seriesCategoryFromJSON(final JSONObject json) throws JSONException {
    ExtendedMediaArray<Series> array = new ExtendedMediaArray<>(
        json.getString("id"),
        json.optString("Name", "Untitled"),
        json.optString("ShortSynopsis"),
        Extractor.firstPicture(json),
        json.optBoolean("IsAdult", false),
        typeFromProperties(json));
    // Titles and series counts are summed. For example, 12 titles plus 3 series gives a total of
    // 15.
    array.total = total(json) + seriesTotal(json);

    JSONArray seriesCollection = Extractor.array(json, "SeriesCollection");
    for (int i = 0, size = seriesCollection.length(); i < size; i++) {
      array.add(SeriesMapper.fromJSON(seriesCollection.getJSONObject(i)));
    }

    // Tiles go in through addMedia, kept apart from the Series entries added above.
    JSONArray tiles = Extractor.array(json, "Tiles");
    for (int i = 0, size = tiles.length(); i < size; i++) {
      array.addMedia(MediaMapper.fromJSONTitle(tiles.getJSONObject(i)));
    }

    return array;
  }

  // getJSONObject throws if Titles exists but is not an object. A missing resultCount gives 0.
  private static int total(JSONObject json) throws JSONException {
    if (json.has("Titles")) {
      return json.getJSONObject("Titles").optInt("resultCount", 0);
    } else {
      return 0;
    }
  }

  private static int seriesTotal(JSONObject json) throws JSONException {
    if (json.has("SeriesCollection")) {
      return json.getJSONObject("SeriesCollection").optInt("resultCount", 0);
    } else {
      return 0;
    }
  }

  // Later matching properties overwrite earlier ones, so property order decides the result. For
  // example, a ranking property followed by a new-movies property yields 9. Each property must
  // have an href, or getString throws and the whole mapping fails.
  private static int typeFromProperties(JSONObject json) throws JSONException {
    int type = 0;
    JSONArray properties = Extractor.array(json, "CustomProperties");
    boolean personal = false;
    for (int i = 0, size = properties.length(); i < size; i++) {
      JSONObject property = properties.getJSONObject(i);
      String href = property.getString("href");
      if (GROUP_RANKING.equals(href)) {
        type = 1;
      } else if (GROUP_RECOMMENDATIONS.equals(href)) {
        type = 3;
      } else if (GROUP_ALL.equals(href) || GROUP_ALL_SERIES.equals(href)) {
        type = 2;
      } else if (isWatchListCategory(href, property)) {
        type = 6;
      } else if (PROPERTY_PERSONAL.equals(href)) {
        personal = property.getBoolean("Value");
      } else if (GROUP_PURCHASED.equals(href)) {
        type = 7;
      } else if (GROUP_NEW.equals(href)) {
        type = 9;
      }
    }

    // personal recommendations
    if (type == 3 && personal) {
      // The personal flag is only recorded inside the loop and applied here, so it works whether
      // IsPersonal comes before or after the recommendations property.
      type = 4;
    }

    if (type == 0) { // still not found ? Take an educated guess as a fallback
      try {
        // The name must match exactly. A missing Name throws, is caught, and leaves the type at 0.
        if (json.getString("Name").equals(GROUP_LAST_CHANCE)) {
          type = 8;
        }
      } catch (JSONException ignored) {
        // category has no name
      }
    }
    return type;
  }

  // Returns true only for the watch-list href when its Value is a string containing "WishList". A
  // missing Value gives false.
  private static boolean isWatchListCategory(String href, JSONObject property) {
    if (GROUP_WATCH_LIST.equals(href)) {
      try {
        final String dynamicQuery = property.getString("Value");
        return dynamicQuery.contains("WishList");
      } catch (JSONException ignored) {
      }
    }
    return false;
  }

}
