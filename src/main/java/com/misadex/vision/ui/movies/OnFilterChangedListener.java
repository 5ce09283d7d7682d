/*
 * Package-private callback with one method that receives a TitleFilter.
 */
package com.misadex.vision.ui.movies;

import com.misadex.vision.traxis.requests.TitleFilter;

interface OnFilterChangedListener {
    void onFilterChanged(TitleFilter filter);
}
