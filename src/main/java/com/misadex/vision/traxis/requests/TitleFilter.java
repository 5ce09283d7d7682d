/*
 * A mutable, chainable set of catalogue search options in which each method sets one field and
 * returns the same instance. By default it sorts by "AZCategory" and applies no genres, no
 * language and no original-only restriction.
 */
package com.misadex.vision.traxis.requests;

import java.util.Collections;
import java.util.List;

/**
 * Parameters used to optionally constrain the catalogue search
 */
public final class TitleFilter {

    public String sortBy = "AZCategory";
    public List<String> genreIds = Collections.emptyList();
    public String language = null;
    public boolean onlyOriginal = false;

    public TitleFilter genres(List<String> genreIds) {
        // Null is replaced with an empty list, so this call never leaves genreIds null; a non-null
        // list is kept as given, not copied.
        this.genreIds = (genreIds == null) ? Collections.<String>emptyList() : genreIds ;
        return this;
    }

    public TitleFilter onlyOriginal() {
        onlyOriginal = true;
        return this;
    }

    public TitleFilter sortBy(String sortBy) {
        this.sortBy = sortBy;
        return this;
    }

    public TitleFilter language(String language) {
        this.language = language;
        return this;
    }
}
