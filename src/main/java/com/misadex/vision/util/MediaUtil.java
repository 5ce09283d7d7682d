package com.misadex.vision.util;

import android.content.Context;

import ch.brironex.tv.data.traxis.model.Media;

import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Genres;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class MediaUtil {
    /**
     * Lazy cache from a genre's first id to its fallback drawable. It is built once, on the first
     * type-1 lookup with a category, and never refreshed. The synchronized method guards its
     * creation.
     */
    private static LinkedHashMap<String, Integer> mImages;

    /**
     * Helper method that returns the correct fallback image for the passed media object
     *
     * @param media Media object
     * @return resource id of a drawable
     */
    public static synchronized int getFallbackImageId(Media media, Context context) {
        int id;
        // Null media, or any type other than 1, gets the 16:9 video fallback.
        if (media == null || media.type != 1) {
            id = R.drawable.fallback_image_video_16_9;
        } else {
            id = R.drawable.fallback_image_tv;
            // A type-1 media without a category keeps the generic TV image.
            if (!Strings.isNullOrEmpty(media.categoryId)) {
                if (mImages == null) {
                    mImages = new LinkedHashMap<>();
                    for (Genres.Genre genre : Genres.getInstance(context).getCategories()) {
                        // Only each genre's first id is mapped; a later genre with the same first
                        // id overwrites the earlier one.
                        mImages.put(genre.ids.get(0), getResourceId(genre.en));
                    }
                }
                // An unknown categoryId keeps the generic TV image.
                if (mImages.containsKey(media.categoryId)) {
                    id = mImages.get(media.categoryId);
                }
            }
        }

        return id;
    }

    private static int getResourceId(String genre) {
        // Matched on the English genre name; unlisted names get the generic TV image.
        switch (genre) {
            case "Adult":
                return R.drawable.fallback_image_tv_adult;
            case "Art":
                return R.drawable.fallback_image_tv_art;
            case "Children":
                return R.drawable.fallback_image_tv_children;
            case "Educational":
                return R.drawable.fallback_image_tv_educational;
            case "Leisure":
                return R.drawable.fallback_image_tv_leisure;
            case "Movie":
                return R.drawable.fallback_image_tv_movie;
            case "Music":
                return R.drawable.fallback_image_tv_music;
            case "News":
                return R.drawable.fallback_image_tv_news;
            case "Series":
                return R.drawable.fallback_image_tv_series;
            case "Shows":
                return R.drawable.fallback_image_tv_shows;
            case "Social":
                return R.drawable.fallback_image_tv_social;
            case "Sports":
                return R.drawable.fallback_image_tv_sports;
            default:
                return R.drawable.fallback_image_tv;
        }
    }

    /**
     * Get the audio languages for a Media object. If the media has languages of type original and dubbed,
     * merge the lists of original languages with the lists of dubbed languages (all unique entries!).
     *
     * @param media Media object
     * @return ArrayList of audio languages
     */
    public static List<String> getAudioDisplayLanguages(Media media) {
        List<String> audio = new ArrayList<>();

        if (media.originalLanguages != null && media.originalLanguages.length > 0) {
            // Copied into a new list, so the lookup and name conversion leave
            // media.originalLanguages untouched.
            audio = new ArrayList<>(Arrays.asList(media.originalLanguages));
        }
        if (media.dubbedLanguages != null && media.dubbedLanguages.length > 0) {
            // Originals keep their order, then unseen dubbed codes are appended, e.g. [de, en] +
            // [en, fr] -> [de, en, fr], before conversion to names.
            for (String lang : media.dubbedLanguages) {
                if (!audio.contains(lang)) {
                    audio.add(lang);
                }
            }
        }

        return languageCodesToNames(audio);
    }

    /**
     * Get the caption languages for a Media object as displayable names.
     *
     * @param media Media object
     * @return List of subtitle languages
     */
    public static List<String> getCaptionDisplayLanguages(Media media) {
        // Copied into a new list, so the name conversion leaves
        // media.captionLanguages untouched.
        return languageCodesToNames(media.captionLanguages == null ? new ArrayList<String>()
                : new ArrayList<String>(Arrays.asList(media.captionLanguages)));
    }

    /**
     * Replaces each code with its display name in place and returns the same list, which must
     * support set(). Null is returned as null.
     */
    public static List<String> languageCodesToNames(List<String> codes) {
        if (codes != null && codes.size() > 0) {
            for (ListIterator<String> it = codes.listIterator(); it.hasNext(); ) {
                String code = it.next();
                it.set(new Locale(code).getDisplayLanguage());
            }
        }
        return codes;
    }
}
