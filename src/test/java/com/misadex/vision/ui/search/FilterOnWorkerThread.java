package com.misadex.vision.ui.search;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

/**
 * Test helper: takes the place of Robolectric's own Filter shadow, which filters on the calling
 * (main) thread. The platform's Filter runs performFiltering on its worker thread, as on a device,
 * so PredictionsAdapter may wait there for a reply that is delivered on the main looper.
 */
@Implements(Filter.class)
public class FilterOnWorkerThread {
}
