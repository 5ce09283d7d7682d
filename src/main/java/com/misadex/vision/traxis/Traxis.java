/*
 * Holds the process-wide Volley request queue, image loader and cache of compiled Mustache
 * templates behind a singleton. init must create that singleton before any static helper is used,
 * and getInstance throws otherwise. Requests go through add, which applies a shared retry policy
 * before queueing. The endpoint URL is recomputed on every call from the host preference and the
 * current language, so a change to either applies to the next request.
 */
package com.misadex.vision.traxis;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import androidx.collection.LruCache;
import androidx.collection.SparseArrayCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.common.base.Preconditions;
import com.misadex.vision.util.Localizer;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;

public final class Traxis {
    /**
     * Used when the pref_key_traxis_host preference is unset.
     */
    private static final String TRAXIS_DEFAULT_HOST = "traxis-api.vision.example";
    /**
     * Format argument 1 is the host and argument 2 the language code.
     */
    private static final String TRAXIS_URL = "https://%1$s/traxis/web?output=json&language=%2$s";

    private static final String PREF_IN_HOME = "pref_key_in_home_host";

    private final Context mContext;
    private final ImageLoader mImageLoader;
    private final RequestQueue mRequestQueue;

    private final SparseArrayCompat<Template> mTemplates = new SparseArrayCompat<>();

    private static Traxis INSTANCE;
    /**
     * Later calls are ignored, so the first application passed in is the one kept.
     */
    public static synchronized void init(Application application) {
        if (INSTANCE == null) {
            INSTANCE = new Traxis(application);
        }
    }

    public static Traxis getInstance() {
        // Throws NullPointerException with this message when init has not run.
        Preconditions.checkNotNull(INSTANCE, "Traxis is not yet initialized, ensure to call Traxis.init before using it");
        return INSTANCE;
    }

    public static RequestQueue getDefaultQueue() {
        return getInstance().getRequestQueue();
    }

    public static void add(Request request) {
        add(request, null);
    }

    public static void add(Request request, Object tag) {
        if (request != null) {
            // A tag already set on the request is kept; the given tag only fills an empty one.
            if (tag != null && request.getTag() == null) {
                request.setTag(tag);
            }
            // Every request gets a 20000 ms timeout and one retry, replacing any policy set
            // earlier.
            request.setRetryPolicy(new DefaultRetryPolicy(20000,
                                                          1,
                                                          DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            getDefaultQueue().add(request);
        }
    }

    public static void cancelAll(Object tag) {
        getDefaultQueue().cancelAll(tag);
    }

    public static ImageLoader getDefaultImageLoader() {
        return getInstance().getImageLoader();
    }

    public static String getTraxisEndpoint() {
        return getInstance().getEndpoint();
    }

    public static String executeTemplate(int templateResId, Object context) {
        return getInstance().getTemplate(templateResId).execute(context);
    }

    public Traxis(Context context) {
        mContext = context.getApplicationContext();
        mRequestQueue = Volley.newRequestQueue(mContext);
        CookieManager cookieManager = new CookieManager();
        // Installs a process-wide in-memory cookie store that HttpURLConnection consults, so
        // cookies carry across requests.
        CookieHandler.setDefault(cookieManager);
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // LruCache without sizeOf counts entries, so at most 50 bitmaps are held.
            private final LruCache<String, Bitmap> mCache = new LruCache<>(50);
            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });

    }

    public String getHost() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("pref_key_traxis_host", TRAXIS_DEFAULT_HOST);
    }

    public String getEndpoint() {
        return String.format(TRAXIS_URL, getHost(), Localizer.getLanguage());
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public Template getTemplate(int templateResId) {
        // Templates are compiled once per raw resource id and reused after that.
        Template template = mTemplates.get(templateResId);
        if (template == null) {
            InputStream stream = mContext.getResources().openRawResource(templateResId);
            InputStreamReader reader = new InputStreamReader(stream);
            try {
                // If compilation throws, the reader is still closed and nothing is cached.
                template = Mustache.compiler().compile(reader);
            } finally {
                try {
                    reader.close();
                } catch (IOException ignored) {
                    // Nothing more to release.
                }
            }
            mTemplates.put(templateResId, template);
        }
        return template;
    }

}
