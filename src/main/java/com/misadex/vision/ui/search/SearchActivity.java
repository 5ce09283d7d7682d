/*
 * Hosts the search screen. onCreate reads the query from the launching intent and passes it to the
 * SearchFragment declared in the layout. createIntent builds that intent with the action and extra
 * key that onCreate reads. The home button in the action bar closes the activity.
 */
package com.misadex.vision.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.ui.QLVActivity;

public class SearchActivity extends QLVActivity {

    public static final int NO_RESULTS_RECOMMENDATIONS = 3;

    public static Intent createIntent(String query) {
        Intent search = new Intent("ch.yuu.tv.search.SEARCH");
        // This extra key must match the one read in onCreate.
        search.putExtra("ch.yuu.tv.QUERY", query);
        return search;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_activity);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing query extra becomes an empty string, so the fragment always receives a
        // non-null query.
        String query = Strings.nullToEmpty(getIntent().getStringExtra("ch.yuu.tv.QUERY"));

        ((SearchFragment) getFragmentManager()
                .findFragmentById(R.id.search_fragment))
                .search(query);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate just finishes the activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
