/*
 * Shows the scrollable panel that appears when a search finds nothing: a hint line, an optional
 * action button and an optional list of recommended media. The hint, button and list all come from
 * the inflated search_no_results layout. setRecommendations rebuilds the list from Media items.
 * updateState picks one of five hint and button states from its flags. Both methods set the
 * visibility of the recommendation header and list, so whichever runs last decides it. Clicks on
 * the button or on recommendation rows come back through onClick and are forwarded to the
 * InteractionListener, if one is set.
 */
package com.misadex.vision.ui.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Media;

import com.misadex.vision.R;

import java.util.List;

/**
 * The view registers itself as the click listener both for the action button and for every
 * recommendation row it creates.
 */
public class NoResultsView extends ScrollView implements View.OnClickListener {
    private final TextView mHintText;
    private final TextView mRecommendationsText;
    private final Button mActionButton;
    private final ViewGroup mRecommendationsList;

    /**
     * This listener may be null; onClick then drops clicks without raising an error.
     */
    private InteractionListener mListener;

    public NoResultsView(Context context) {
        this(context, null);
    }

    public NoResultsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoResultsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The panel scrolls without an overscroll glow and without a scrollbar.
        setOverScrollMode(OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(false);

        // The inflated layout is attached to this ScrollView, so its views become this view's
        // content.
        View v = LayoutInflater.from(context).inflate(R.layout.search_no_results, this, true);

        mHintText = (TextView) v.findViewById(R.id.hint);
        mActionButton = (Button) v.findViewById(R.id.action_button);
        mActionButton.setOnClickListener(this);

        mRecommendationsText = (TextView) v.findViewById(R.id.recommendations_text);

        mRecommendationsList = (ViewGroup) v.findViewById(R.id.recommendations);
        // The recommendation header and list start hidden until setRecommendations or updateState
        // shows them.
        mRecommendationsList.setVisibility(View.GONE);
        mRecommendationsText.setVisibility(GONE);
    }

    public void setRecommendations(List<Media> results) {
        // Old rows are removed first, so each call replaces the list rather than appending to it.
        mRecommendationsList.removeAllViews();
        for (Media media : results) {
            // A new row keeps its default RECOMMENDATION_ITEM type, which is the only type onClick
            // forwards as a recommendation click.
            RecommendationView recommendationView = new RecommendationView(getContext());
            recommendationView.setSuggestion(new Suggestion(media.name, media.getYearAndCategory()));
            recommendationView.setmMedia(media);
            recommendationView.setOnClickListener(this);
            mRecommendationsList.addView(recommendationView);
        }

        // An empty list hides both the header and the list, and any other list shows them.
        mRecommendationsText.setVisibility(results.isEmpty() ? View.GONE : View.VISIBLE);
        mRecommendationsList.setVisibility(results.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void updateState(String query, boolean hasQuery, boolean isHistory, boolean isFiltered, boolean hasRecommendations) {

        // The query is stored as the button's tag, and onClick reads it back as the phrase, even
        // in states where the button is hidden.
        mActionButton.setTag(query);

        // The branches are checked in order, so the history flag wins over hasRecommendations and
        // isFiltered. For example, isHistory=true with hasQuery=false always gives the
        // empty-history hint, whatever the other flags are.
        if (isHistory && hasQuery) {
            // history no results
            mActionButton.setVisibility(View.GONE);
            mHintText.setText(R.string.search_no_results_in_history);
            mRecommendationsText.setVisibility(GONE);
            mRecommendationsList.setVisibility(GONE);
        } else if (isHistory && !hasQuery) {
            // history empty
            mActionButton.setVisibility(View.GONE);
            mHintText.setText(R.string.search_no_history);
            mRecommendationsText.setVisibility(GONE);
            mRecommendationsList.setVisibility(GONE);
        } else if (hasRecommendations) {
            // auto suggest
            mActionButton.setText(R.string.action_search);
            mActionButton.setVisibility(View.VISIBLE);
            // The query is formatted into the hint string.
            mHintText.setText(getContext().getString(R.string.search_no_suggestions, query));
            mRecommendationsText.setVisibility(VISIBLE);
            mRecommendationsList.setVisibility(VISIBLE);
        } else if (isFiltered) {
            // filtered results
            mActionButton.setText(R.string.search_in_all_fields_sources);
            mActionButton.setVisibility(View.VISIBLE);
            mHintText.setText(R.string.search_no_results_filtered);
            mRecommendationsText.setVisibility(VISIBLE);
            mRecommendationsList.setVisibility(VISIBLE);
        } else {
            // unfiltered results
            mActionButton.setVisibility(View.GONE);
            mHintText.setText(R.string.search_no_results_unfiltered);
            mRecommendationsText.setVisibility(VISIBLE);
            mRecommendationsList.setVisibility(VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        // Button clicks are told apart from row clicks by view id, and any other clicked view is
        // treated as a recommendation row.
        if (v.getId() == R.id.action_button) {
            if (mListener != null) {
                mListener.onActionButtonClick((String) v.getTag());
            }
        } else {
            RecommendationView recommendationView = (RecommendationView) v;
            if (recommendationView instanceof  RecommendationView &&
                    recommendationView.getItemType() ==
                            RecommendationView.RecommendationItemType.RECOMMENDATION_ITEM) {

                if (mListener != null) {
                    // The row's Media is the one attached by setRecommendations.
                    mListener.onRecommendationClick(recommendationView.getMedia());
                }
            }
        }
    }

    public void setInteractionListener(InteractionListener listener) {
        mListener = listener;
    }

    public static interface InteractionListener {
        public void onActionButtonClick(String phrase);

        public void onRecommendationClick(Media recommendation);
    }
}
