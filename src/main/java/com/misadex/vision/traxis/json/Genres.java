/*
 * Loads VOD genres, EPG genres and categories once from a bundled JSON raw resource and turns each
 * list into an ordered map from filter key to an English or German display name. getInstance
 * builds the shared instance lazily and parses the resource on first use. The static getTranslated
 * helpers each read one list and pass it to createTranslatedMap, which joins an entry's ids into a
 * filter string through GENRE_FILTER. Entries flagged adult are dropped while parsing, so they
 * never reach the maps.
 */
package com.misadex.vision.traxis.json;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.misadex.vision.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Genres {
	/**
	 * An entry whose first id equals this value keeps the value itself as its map key instead of a
	 * built filter clause.
	 */
	public static final String ALL = "all";

	/**
	 * Turns one genre id into a filter clause, e.g. "1" becomes
	 * "AllGenres.href^$urn:eventis:metadata:cs:MisadexDvbContentNibblesCS:2014:1".
	 */
	public static final Function<String, String> GENRE_FILTER = new Function<String, String>() {
		@Override
		public String apply(String id) {
			return String.format(
					"AllGenres.href^$urn:eventis:metadata:cs:MisadexDvbContentNibblesCS:2014:%s",
					id);
		}
	};

	/**
	 * Non-static inner class, so instances can only be created from a Genres instance, as
	 * loadArray does. ids holds one or more id strings in file order, and de is empty when the
	 * file gives no German name.
	 */
	public class Genre {
		public final String en;
		public final String de;
		public final List<String> ids;

		public Genre(List<String> ids, String en, String de) {
			this.en = en;
			this.de = de;
			this.ids = ids;
		}
	}

	private static Genres INSTANCE = null;

	private List<Genre> mGenresVod;
	private List<Genre> mGenresEpg;
	private List<Genre> mCategories;

	private Genres() {
	}

	/**
	 * The first caller's Context is used to read the resource. Later calls ignore the argument and
	 * return the same instance, so the file is parsed once per process.
	 */
	public static synchronized Genres getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new Genres();
			INSTANCE.load(context);
		}
		return INSTANCE;
	}

	public static LinkedHashMap<String, String> getTranslatedGenresForVod(
			Context context) {
		List<Genre> all = getInstance(context).getGenresVod();
		return createTranslatedMap(all);
	}

	public static LinkedHashMap<String, String> getTranslatedGenresForEpg(
			Context context) {
		List<Genre> all = getInstance(context).getGenresEpg();
		return createTranslatedMap(all);
	}

	public static LinkedHashMap<String, String> getTranslatedCategories(
			Context context) {
		List<Genre> all = getInstance(context).getCategories();
		return createTranslatedMap(all);
	}

	private static LinkedHashMap<String, String> createTranslatedMap(
			List<Genre> all) {
		// Map order follows the list's file order. If two entries produce the same key, the later
		// display name replaces the earlier one, but the key keeps its first position.
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>(
				all.size());
		// For ids ["1","2"], the key is the GENRE_FILTER clause for 1, then "||", then the clause
		// for 2; a single id gives just its one clause. Because of get(0), an entry whose id array
		// is empty would throw here.
		for (Genre genre : all) {
			// The special "all" id is used as-is; other ids become a combined filter.
			String keyId = genre.ids.get(0).compareTo(Genres.ALL) == 0 ? genre.ids
					.get(0) : Joiner.on("||").join(
					Iterables.transform(genre.ids, GENRE_FILTER));
			// Only the language code is compared, so any German locale gets the de text and every
			// other language gets en.
			String value = Locale.getDefault().getLanguage().equals("de") ? genre.de
					: genre.en;
			map.put(keyId, value);
		}
		return map;
	}

	private List<Genre> getGenresVod() {
		return mGenresVod;
	}

	private List<Genre> getGenresEpg() {
		return mGenresEpg;
	}

	public List<Genre> getCategories() {
		return mCategories;
	}

	/**
	 * Lines are concatenated without newlines, which JSON parsing tolerates. All three arrays must
	 * be present or getJSONArray throws, and both read and parse failures are rethrown as
	 * RuntimeException.
	 */
	private void load(Context context) {
		try {
			InputStream is = context.getResources().openRawResource(
					R.raw.genres);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			try {
				// available() only sizes the builder at the start; the builder grows as lines are
				// appended.
				StringBuilder builder = new StringBuilder(is.available());
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				JSONObject json = new JSONObject(builder.toString());
				mGenresVod = loadArray(json.getJSONArray("genres_vod"));
				mGenresEpg = loadArray(json.getJSONArray("genres_epg"));
				mCategories = loadArray(json.getJSONArray("categories"));
			} finally {
				// Closing the reader also closes the raw stream, and finally does this even when
				// parsing throws.
				reader.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed to load genres.json: " + e, e);
		} catch (JSONException e) {
			throw new RuntimeException("Failed to load genres.json: " + e, e);
		}
	}

	/**
	 * Skips null entries and entries with "adult": true. id may be a JSON array, whose elements
	 * are stringified in order, or a single value that is cast to String. en is required and de is
	 * optional.
	 */
	private List<Genre> loadArray(JSONArray genres) throws JSONException {
		List<Genre> list = new ArrayList<Genre>(genres.length());
		for (int i = 0, max = genres.length(); i < max; i++) {
			JSONObject object = genres.getJSONObject(i);
			if (object == null || object.optBoolean("adult", false)) {
				continue;
			}

			List<String> ids = new ArrayList<String>();
			Object idValue = object.get("id");
			if (idValue instanceof JSONArray) {
				JSONArray array = (JSONArray) idValue;
				try {
					for (int idx = 0; idx < array.length(); idx++) {
						ids.add(array.get(idx).toString());
					}
				} catch (JSONException e) {
					throw new RuntimeException(
							"Failed to load genres.json: " + e, e);
				}
			} else {
				ids.add((String) idValue);
			}

			list.add(new Genre(ids, object.getString("en"), object
					.optString("de")));
		}
		return list;
	}
}
