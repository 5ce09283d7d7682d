/*
 * Maps series JSON to Series objects, recursing into child series collections as seasons and
 * mapping each title as an episode. The parent collection supplies the parent id, parent name and
 * season number, and the entitled flag is derived from all seasons and episodes. The static
 * helpers read the same parent data from a series object, or classify it as a master series or a
 * season.
 */
package com.misadex.vision.traxis.json;

import android.util.Pair;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Series;

import com.google.common.base.Strings;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps a series JSON to a Series object.
 */
public final class SeriesMapper {

    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_NAME = "Name";
    private static final String JSON_KEY_TYPE = "Type";
    
    private static final String JSON_KEY_PERSONAL_RATING = "PersonalRating";

    private static final String JSON_KEY_NO_EPISODES = "NumberOfEpisodes";
    private static final String JSON_KEY_SEASON_NO = "RelationOrdinal";

    private static final String JSON_KEY_CHILD_SERIES = "ChildSeriesCollection";
    private static final String JSON_KEY_PARENT = "ParentSeriesCollection";

    private static final String JSON_KEY_TITLES = "Titles";
    

    /**
     * Only id is required; the name defaults to No Name, and a parent without an id gives an empty
     * parent id. Category and genre take the first element of their genre pairs, or an empty
     * string.
     */
    public static Series fromJSON(JSONObject jsonSeries) throws JSONException {
        String id = jsonSeries.getString(JSON_KEY_ID);
        String name = jsonSeries.optString(JSON_KEY_NAME, "No Name");
        JSONObject parent = Extractor.first(jsonSeries, JSON_KEY_PARENT);
        String parentId = parent.optString(JSON_KEY_ID, "");
        Series series = new Series(id, name, parentId);

        HashMap<String, Pair<String, String>> genres = GenreMapper.fromJSON(jsonSeries);

        String category = genres.get("category") != null ? genres.get("category").first : "";
        String genre = genres.get("genre") != null ? genres.get("genre").first : "";

        series.setCategory(category);
        series.setGenre(genre);

        series.setNumberOfEpisodes(jsonSeries.optInt(JSON_KEY_NO_EPISODES, 0));
        series.setSeasonNumber(parent.optInt(JSON_KEY_SEASON_NO, 0));
        series.setPosterUrl(Extractor.firstPicture(jsonSeries));

        series.setRating(jsonSeries.optInt(JSON_KEY_PERSONAL_RATING,0));

        series.setParentSeriesName(parent.optString(JSON_KEY_NAME, ""));

        boolean isEntitledSerie = true;
        boolean isEntitledSeason = true;
  

        // Each child collection is mapped recursively and added as a season; the series stays
        // entitled only if every season is.
        JSONArray seasonsArray = Extractor.array(jsonSeries, JSON_KEY_CHILD_SERIES);
        for (int i = 0; i < seasonsArray.length(); i++) {
            JSONObject jsonSeason = seasonsArray.getJSONObject(i);
            Series season = fromJSON(jsonSeason);
            series.addSeason(season);
            isEntitledSerie = isEntitledSerie && season.isEntitled();
        }

        JSONArray episodesArray = Extractor.array(jsonSeries, JSON_KEY_TITLES);
        for (int i = 0; i < episodesArray.length(); i++) {
            JSONObject jsonEpisode = episodesArray.getJSONObject(i);
            Media episode = MediaMapper.fromJSONTitle(jsonEpisode);
            // Episodes inherit this series' season number, which comes from the parent
            // collection's RelationOrdinal.
            episode.seasonNumber = series.getSeasonNumber();
            series.addEpisode(episode);

            isEntitledSeason = isEntitledSeason && episode.isEntitled();
        }

        // The series is entitled only when all seasons and all episodes are; with no seasons and
        // no episodes both flags stay true, so it counts as entitled.
        series.setEntitled(isEntitledSerie && isEntitledSeason);

        return series;
    }

    /**
     * Reads RelationOrdinal from the first parent collection, 0 when it is missing.
     */
    public static int seasonNumberFromParent(JSONObject jsonSeries) throws JSONException {
        JSONObject parent = Extractor.first(jsonSeries, JSON_KEY_PARENT);
        return parent.optInt(JSON_KEY_SEASON_NO, 0);
    }

    public static String seriesNameFromParent(JSONObject jsonSeries) throws JSONException {
        JSONObject parent = Extractor.first(jsonSeries, JSON_KEY_PARENT);
        return parent.optString(JSON_KEY_NAME);
    }

    /**
     * Returns 0 unless Type is exactly Series; otherwise 1 for a master series without a parent id
     * and 2 for a season that has one.
     */
    public static int seriesType(JSONObject seriesObject) throws JSONException {
        if (seriesObject.has(JSON_KEY_TYPE) && (seriesObject.getString(JSON_KEY_TYPE).equals("Series"))) {

            // Check if a parent series exists
            JSONObject parent = Extractor.first(seriesObject, JSON_KEY_PARENT);
            String parentId = parent.optString(JSON_KEY_ID, "");
            if (Strings.isNullOrEmpty(parentId)) {
                // master series
                return 1;
            }
            // season
            return 2;
        }

        return 0;
    }
}
