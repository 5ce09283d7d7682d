package com.misadex.vision.ui.search;

import com.google.common.base.Objects;

/**
 * One row of the search autocomplete: the text to search for and optional meta text (year and
 * category, or "Actor"/"Director"). After {@link #match(String)} succeeds, matchStart and matchEnd
 * mark the matched part of the text.
 */
public class Suggestion {

    public final String mText;
    public final String mMeta;
    public int matchStart = -1;
    public int matchEnd = -1;

    public Suggestion(String text) {
        this(text, null);
    }

    public Suggestion(String text, String meta) {
        mText = text;
        mMeta = meta;
    }

    /**
     * Looks for the (lowercase) query in the text, ignoring case, and remembers where it was found.
     * Returns false, and clears the match, when the text does not contain it.
     */
    public boolean match(String query) {
        int start = (mText == null || query == null) ? -1 : mText.toLowerCase().indexOf(query);
        if (start < 0) {
            matchStart = -1;
            matchEnd = -1;
            return false;
        }
        matchStart = start;
        matchEnd = start + query.length();
        return true;
    }

    public boolean hasMatch() {
        return matchStart >= 0 && matchEnd > matchStart;
    }

    public boolean hasMeta() {
        return mMeta != null && !mMeta.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Suggestion)) {
            return false;
        }
        Suggestion other = (Suggestion) o;
        return Objects.equal(mText, other.mText) && Objects.equal(mMeta, other.mMeta);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mText, mMeta);
    }

    @Override
    public String toString() {
        return mText;
    }
}
