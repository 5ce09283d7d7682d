/*
 * Builds Media objects from Traxis JSON in three shapes: scheduled events, content items and
 * editorial category entries. All three take their title-level fields through the same extraction
 * steps. fromJSONEvent maps an event with its first title as type 1. fromJSONContent and the
 * public fromJSONTitle go through the private fromJSONTitle, which also attaches the first
 * content, any nested feature and a preview trailer. fromEditorialCategoryJSON takes its type from
 * a custom property and wraps an embedded title when one exists.
 */
package com.misadex.vision.traxis.json;

import android.text.Html;
import android.util.Pair;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MediaType;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaMapper {
	private final static String MATCH_EVENT_HREF = "urn:misadex:mysportsCS:2017:ProgType";
	private final static String MATCH_EVENT_HREF_VALUE = "Sport Event";
	private static final String EDITORIAL_TYPE_HREF = "EditorialType";

	public static Media fromJSONEvent(JSONObject jmedia) throws JSONException {
		Preconditions.checkNotNull(jmedia);

		// An object without id yields null, even though the id actually used prefers EventId when
		// it is present.
		if (!jmedia.has("id")) {
			return null;
		}

		String id = null;
		if (jmedia.has("EventId"))
			id = jmedia.getString("EventId");
		else
			id = jmedia.getString("id");

		// Most fields come from the first Titles entry rather than the event itself, and the name
		// defaults to Untitled.
		JSONObject jtitles = Extractor.first(jmedia, "Titles");
		Media media = new Media(1, id,
				jtitles.optString("Name", "Untitled"));
		// TitleId on the event wins over the title's own id, and titleId stays unset when neither
		// is present.
		if (jmedia.has("TitleId")) {
			media.titleId = jmedia.getString("TitleId");
		} else {
			if (jtitles.has("id")) {
				media.titleId = jtitles.getString("id");
			}
		}
		media.duration = jtitles.optInt("DurationInSeconds", 0);
		media.posterUrl = Extractor.firstPicture(jtitles);
		media.synopsis = extractSynopsisFromJSON(jtitles);
		media.studio = jtitles.optString("Studio");
		media.year = jtitles.optInt("ProductionDate");

		JSONArray locations = Extractor.array(jtitles, "ProductionLocations");
		media.country = locations.optString(0);

		media.minimumAge = extractAgeFromJSONTitle(jtitles);

		media.credits = CreditsMapper.fromJSON(jtitles);

		media.isAdult = jtitles.optBoolean("IsAdult", false);
		media.originalLanguages = Extractor.arrayOfStrings(jtitles, "OriginalLanguages");
		media.captionLanguages = Extractor.arrayOfStrings(jtitles, "CaptionLanguages");
		media.dubbedLanguages = Extractor.arrayOfStrings(jtitles, "DubbedLanguages");

		media.rating = jtitles.optInt("PersonalRating", 0);
		// The bookmark is scaled by 1000 in long arithmetic, so 90 becomes 90000.
		media.bookmark = jtitles.optLong("PersonalBookmark", 0) * 1000l;
		media.watched = jtitles.optBoolean("IsPersonallyViewedCompletely", false);

		media.startsAt = Extractor.dateTime(jmedia, "AvailabilityStart");
		media.endsAt = Extractor.dateTime(jmedia, "AvailabilityEnd");

		JSONObject jseries = Extractor.first(jtitles, "SeriesCollection");
		media.episodeName = jtitles.optString("EpisodeName");
		media.episodeNumber = jseries.optInt("RelationOrdinal", 0);
		media.seasonNumber = SeriesMapper.seasonNumberFromParent(jseries);
		media.seriesCollectionId = jseries.optString("id");
		media.seriesType = SeriesMapper.seriesType(jseries);

		// Genre mapping.
		HashMap<String, Pair<String, String>> genres = GenreMapper
				.fromJSON(jtitles);
		// GenreMapper results are keyed by role. For category, first goes to category and second
		// to categoryId; for genre, only first is used.
		if (genres.get("category") != null) {
			media.category = genres.get("category").first;
			media.categoryId = genres.get("category").second;
		}
		if (genres.get("genre") != null) {
			media.genre = genres.get("genre").first;
		}

		// The aspect-ratio and audio-mix bits are OR-ed onto whatever flags the constructor set,
		// and the setFlag calls then set single bits from booleans.
		// IsNetworkRecordingViewableOnCpe defaults to true when absent.
		media.flags |= Extractor.aspectRatio(jmedia);
		media.flags |= Extractor.audioMixType(jmedia);
		media.setFlag(8, jmedia.optBoolean("IsHD", false));
		media.setFlag(1048576,
				jmedia.optBoolean("IsRecorded", false));
		media.setFlag(16777216,
				jmedia.optBoolean("IsNetworkRecordingAllowed", false));
		media.setFlag(524288,
				jmedia.optBoolean("OnReminders", false));
		media.setFlag(2097152,
				jtitles.optBoolean("OnWishList", false));
		media.setFlag(65536, true);
		media.isNetworkRecordingViewableOnCpe = jmedia.optBoolean(
				"IsNetworkRecordingViewableOnCpe", true);

		// A State of Complete or Failed forces on the same bit as IsRecorded, even when IsRecorded
		// was false.
		if (jmedia.has("State")) {
			String NetworkRecodingState = jmedia.getString("State");

			if (NetworkRecodingState.equals("Complete")
					|| NetworkRecodingState.equals("Failed")) {
				media.setFlag(1048576, true);
			}
		}
		if (jtitles.has("CustomProperties")) {
			JSONArray array = jtitles.getJSONObject("CustomProperties")
					.getJSONArray("CustomProperty");

			// The first entry with the sport program-type href and the value Sport Event ends the
			// scan. An entry with that href but another value keeps the scan going, and such an
			// entry must carry Value or getString throws.
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				if (entry.has("href")) {
					String href = entry.getString("href");
					if (href.equals(MATCH_EVENT_HREF)) {
						if (entry.getString("Value").equals(MATCH_EVENT_HREF_VALUE)) {
							media.isSportsMatch = true;
							break;
						}
					}
				}
			}
		}

		return media;
	}

	/**
	 * Builds from the first title with type 2 and the title's id. If the title had no content of
	 * its own, the content is parsed from this object instead, and its flags and trailer status
	 * are merged.
	 */
	public static Media fromJSONContent(JSONObject jmedia) throws JSONException {
		Preconditions.checkNotNull(jmedia);

		JSONObject jtitle = Extractor.first(jmedia, "Titles");
		Media media = fromJSONTitle(jtitle, jtitle.getString("id"),
				2);
		if (media.content == null) {
			media.content = ContentMapper.fromJSON(jmedia);
			if (media.content != null) {
				media.flags |= media.content.flags;
				if (media.content.trailer) {
					media.trailer = media.content;
				}
			}
		}
		return media;
	}

	/**
	 * Type is 1 with the event's id when the first Events entry has an id; otherwise it is 2 with
	 * the title's own id.
	 */
	public static Media fromJSONTitle(JSONObject jmedia) throws JSONException {
		JSONObject jevent = Extractor.first(jmedia, "Events");
		int type = jevent.has("id") ? 1 : 2;
		return fromJSONTitle(jmedia, type == 1 ? jevent
				.getString("id") : jmedia.getString("id"), type);
	}

	private static Media fromJSONTitle(JSONObject jtitle, String id, int type)
			throws JSONException {
		Preconditions.checkNotNull(jtitle);

		Media media = new Media(type, id, jtitle.optString("Name", "Untitled"));
		media.titleId = jtitle.getString("id");
		media.duration = jtitle.optInt("DurationInSeconds", 0);
		media.posterUrl = Extractor.firstPicture(jtitle);
		media.synopsis = extractSynopsisFromJSON(jtitle);
		media.studio = jtitle.optString("Studio");
		media.year = jtitle.optInt("ProductionDate");
		media.country = Extractor.array(jtitle, "ProductionLocations").optString(0);
		media.watched = jtitle.optBoolean("IsPersonallyViewedCompletely", false);
		media.minimumAge = extractAgeFromJSONTitle(jtitle);
		media.credits = CreditsMapper.fromJSON(jtitle);
		media.originalLanguages = Extractor.arrayOfStrings(jtitle, "OriginalLanguages");
		media.rating = jtitle.optInt("PersonalRating", 0);
		// The bookmark is scaled by 1000 as in fromJSONEvent, but it is read and multiplied as an
		// int.
		media.bookmark = jtitle.optInt("PersonalBookmark", 0) * 1000;
		media.isAdult = jtitle.optBoolean("IsAdult", false);

		JSONObject jseries = Extractor.first(jtitle, "SeriesCollection");

		media.episodeName = jtitle.optString("EpisodeName");
		media.seriesName = SeriesMapper.seriesNameFromParent(jseries);
		media.episodeNumber = jseries.optInt("RelationOrdinal", 0);
		media.seasonNumber = SeriesMapper.seasonNumberFromParent(jseries);
		media.seriesCollectionId = jseries.optString("id");

		HashMap<String, Pair<String, String>> genres = GenreMapper.fromJSON(jtitle);
		if (genres.get("category") != null) {
			media.category = genres.get("category").first;
			media.categoryId = genres.get("category").second;
		}
		if (genres.get("genre") != null) {
			media.genre = genres.get("genre").first;
		}

		// Every media built here carries bit 0x4000 in addition to the content's flags.
		media.flags |= 0x4000;
		media.content = ContentMapper.firstFromJSON(jtitle);
		if (media.content != null) {
			media.flags |= media.content.flags;
			// Caption and dubbed languages are copied from the content only when no caption
			// languages are set yet.
			if (media.captionLanguages == null) {
				media.captionLanguages = media.content.captionLanguages;
				media.dubbedLanguages = media.content.dubbedLanguages;
			}
		}

		if (jtitle.has("Features")) {
			// A nested feature is mapped through the public overload, so its type depends on its
			// own Events.
			media.feature = fromJSONTitle(Extractor.first(jtitle, "Features"));
		}

		if (media.content != null && media.content.trailer) {
			media.trailer = media.content;
		}

		media.setFlag(2097152,
				jtitle.optBoolean("OnWishList", false));

		// A preview trailer is assigned after the content-as-trailer step, so it replaces that
		// trailer when present.
		if (Extractor.resultCount(jtitle, "PreviewContents") > 0) {
			media.trailer = ContentMapper.fromJSON(Extractor.first(jtitle, "PreviewContents"));
		}

		return media;
	}

	public static Media fromEditorialCategoryJSON(JSONObject jmedia)
			throws JSONException {
		Preconditions.checkNotNull(jmedia);

		// A type of 0 means no editorial type was found, and the entry is dropped by returning
		// null.
		int type = extractEditorialMediaTypeFromCustomProperty(jmedia);

		if (type == 0) {
			return null;
		}

		// Use an embedded title when one is present.
		Media media = null;
		// With embedded titles, one of them is mapped with the editorial type; otherwise only the
		// id and name come from the category object.
		if (jmedia.has("Titles")) {
			JSONObject jtitle = Extractor.random(jmedia, "Titles");
			media = fromJSONTitle(jtitle, jtitle.getString("id"), type);
		} else {
			media = new Media(type, jmedia.getString("id"), jmedia.optString(
					"Name", "Untitled"));
		}
		// The category's ShortSynopsis overrides the title's synopsis when present, and the result
		// is converted from HTML to plain text.
		media.synopsis = jmedia.optString("ShortSynopsis", media.synopsis);
		media.synopsis = Html.fromHtml(media.synopsis).toString();

		String picture = Extractor.firstPicture(jmedia);
		// The category picture replaces the title poster only when it is non-empty.
		if (!Strings.isNullOrEmpty(picture)) {
			media.posterUrl = picture;
		}

		if (media.content != null) {
			// Content reached through an editorial entry is always marked entitled.
			media.content.entitled = true;
		}

		return media;
	}

	/**
	 * Uses the first non-empty of LongSynopsis, MediumSynopsis and ShortSynopsis, then strips
	 * HTML. optString gives an empty string for missing keys.
	 */
	public static String extractSynopsisFromJSON(JSONObject jobject) throws JSONException {
		String synopsis = jobject.optString("LongSynopsis");
		if (Strings.isNullOrEmpty(synopsis)) {
			synopsis = jobject.optString("MediumSynopsis");
		}
		if (Strings.isNullOrEmpty(synopsis)) {
			synopsis = jobject.optString("ShortSynopsis");
		}

		return Html.fromHtml(synopsis).toString();
	}

	public static int extractEditorialMediaTypeFromCustomProperty(JSONObject json)
			throws JSONException {
		// Returns the type of the first custom property whose href is EditorialType and whose
		// Value is non-empty. Every property checked must have an href or getString throws.
		JSONArray array = Extractor.array(json, "CustomProperties");
		for (int i = 0, max = array.length(); i < max; i++) {
			String type = array.getJSONObject(i).optString("Value");
			if (EDITORIAL_TYPE_HREF.equals(array.getJSONObject(i).getString("href"))
					&& !Strings.isNullOrEmpty(type)) {
				return MediaType.fromEditorialType(type);
			}
		}
		return 0;
	}

	public static int extractAgeFromJSONTitle(JSONObject json)
			throws JSONException {
		// Reads inferredMinimumAge from the first Ratings entry and defaults to 0.
		return Extractor.first(json, "Ratings").optInt("inferredMinimumAge", 0);
	}
}
