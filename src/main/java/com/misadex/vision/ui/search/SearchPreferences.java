/*
 * Keeps the recent search queries of one profile, at most ten with the oldest evicted first. They
 * are persisted as a JSON array string in the default shared preferences, under a key holding the
 * profile id. One shared instance exists at a time and is rebuilt when a different profile asks
 * for it. DataSetObservers registered here are notified after each change.
 */
package com.misadex.vision.ui.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.brironex.tv.data.authentication.model.Profile;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.EvictingQueue;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchPreferences {
    private static final String TAG = SearchPreferences.class.getSimpleName();
    /**
     * Formatted with the profile id, so every profile has its own history entry.
     */
    private static final String PREF_KEY = "prefs_profile_%s_searches_json";
    private static final int MAX_SIZE = 10;

    private static SearchPreferences instance;

    private final String mProfileId;

    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    /**
     * Holds at most MAX_SIZE entries; adding an eleventh drops the oldest, and iteration runs
     * oldest to newest.
     */
    private final  EvictingQueue<String> mRecent;

    //MARK: memory leak - do not store reference to Activity or view in this..
    private final WeakReference<Context> mContextRef;

    private SearchPreferences(Context c, Profile profile) {
        Preconditions.checkNotNull(c);
        Preconditions.checkNotNull(profile);
        mProfileId = profile.id;
        mContextRef = new WeakReference<Context>(c);
        mRecent = EvictingQueue.create(MAX_SIZE);
        loadFromPreferences();
    }

    /**
     * The instance is replaced only when the profile id differs, so a later call for the same
     * profile keeps the first caller's context.
     */
    public synchronized static SearchPreferences getInstance(Context c, Profile profile) {
        if (instance == null || !instance.mProfileId.equals(profile.id)) {
            instance = new SearchPreferences(c, profile);
        }
        return instance;
    }

    public Iterator<String> getRecent() {
        return mRecent.iterator();
    }

    public boolean hasRecent() {
        return !mRecent.isEmpty();
    }

    public synchronized void add(String q) {
        // Null, empty and already stored queries are ignored; a repeated query keeps its old place
        // in the queue.
        if (!Strings.isNullOrEmpty(q) && !mRecent.contains(q)) {
            mRecent.add(q);
            saveToPreferences();
            notifyDataSetChanged();
        }
    }

    public synchronized void deleteHistory() {
        mRecent.clear();
        saveToPreferences();
        notifyDataSetChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    private void loadFromPreferences() {
        // If the context has been collected, history starts empty and nothing is read.
        if (mContextRef.get() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContextRef.get());
            try {
                // An absent key yields "[]", which loads as an empty history.
                String json = prefs.getString(String.format(PREF_KEY, mProfileId), "[]");
                JSONArray array = new JSONArray(json);
                for (int i = 0, c = array.length(); i < c; ++i) {
                    mRecent.add(array.getString(i));
                }
            }
            catch (JSONException e) {
                // Entries read before a malformed element stay in the queue.
                Log.e(TAG, "can't load search history from shared preferences", e);
            }
        }
    }

    private void saveToPreferences() {
        if (mContextRef.get() != null) {
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContextRef.get()).edit();
            final JSONArray array = new JSONArray();
            for (String r : mRecent) {
                array.put(r);
            }
            editor.putString(String.format(PREF_KEY, mProfileId), array.toString());
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }
}
