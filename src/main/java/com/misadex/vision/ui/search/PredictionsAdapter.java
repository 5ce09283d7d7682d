/*
 * Feeds a search box's drop-down with suggestions from two sources, chosen by the typed text. A
 * trimmed, lowercased query of three or more characters triggers a remote recommendations search.
 * The filter's worker thread blocks for up to five seconds while it waits, then turns the returned
 * media into title, actor and director suggestions. Shorter input lists the stored search history
 * instead, filtered by the query when the query is not empty. performFiltering records which
 * source it used in mRecommendationType. getView then uses that to draw the last row as an action:
 * a delete-history entry with an icon, or an all-results entry. mLoading and mLoadingQuery track
 * the request still in flight.
 */
package com.misadex.vision.ui.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.toolbox.RequestFuture;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.RecommendationsRequest;
import com.misadex.vision.ui.common.CenteredImageSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PredictionsAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = "PredictionsAdapter";

    /**
     * Minimum length a suggestion's text must have before a remote result is kept.
     */
    public static final int THRESHOLD = 3;
    /**
     * Once this many suggestions are collected, an all-results action is appended. A remote list
     * therefore has either at most 9 rows or exactly 11.
     */
    private static final int MAX_VISIBLE_RESULTS = 10;
    /**
     * Number of media requested from the recommendations search.
     */
    public static final int MAX_RESULTS = 20;

    /**
     * Set when a remote search starts. It is cleared in publishResults only when the published
     * constraint still equals mLoadingQuery.
     */
    private boolean mLoading;
    private String mLoadingQuery;

    public enum RecommendationType {
        QUERY,
        HISTORY
    }

    private final String mActorLabel;
    private final String mDirectorLabel;
    /**
     * Written on the filter's worker thread and read in getView and areResultsFromHistory, so rows
     * are drawn for the source of the latest filtering.
     */
    private RecommendationType mRecommendationType;
    private final List<Suggestion> mResultList = new ArrayList<>();
    private final Context mContext;
    private SearchPreferences mSearchPreferences;

    public PredictionsAdapter(Context context, SearchPreferences searchPreferences) {
        mContext = context;
        mSearchPreferences = searchPreferences;
        mRecommendationType = RecommendationType.HISTORY;
        mActorLabel = mContext.getString(R.string.search_field_actor);
        mDirectorLabel = mContext.getString(R.string.search_field_director);
        mLoadingQuery = "";
    }

    public void onStop() {
        // Cancels every request tagged with TAG, including a search still blocking the filter
        // thread.
        Traxis.cancelAll(TAG);
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public Suggestion getItem(int position) {

        return mResultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the suggestion's hashCode, so a row keeps its id across refreshes while
        // its content stays the same.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater =
                    LayoutInflater.from(mContext);
            v = inflater.inflate(R.layout.prediction_item, parent, false);
        }

        Suggestion suggestion = getItem(position);

        // Each row is drawn by a new RecommendationView. Only the action branch below changes its
        // type from RECOMMENDATION_ITEM.
        RecommendationView recommendationView = new RecommendationView(mContext);

        // check if we are dealing with an action
        if (position == getCount() - 1
                && (mRecommendationType == RecommendationType.HISTORY || getCount() > MAX_VISIBLE_RESULTS)) {
            // The last row is an action when the list comes from history, because the filter
            // always appends the delete entry to non-empty history. It is also an action when a
            // query list has more than 10 rows, for example 10 suggestions plus the all-results
            // entry make 11.
            if (mRecommendationType == RecommendationType.HISTORY) {
                // the icon will replace the first character in a string
                SpannableStringBuilder sb = new SpannableStringBuilder();
                Drawable deleteIcon = mContext.getResources()
                        .getDrawable(R.drawable.ic_action_close);
                // The icon is a square whose sides equal the row's line height, so it lines up
                // with the text.
                deleteIcon.setBounds(0, 0, recommendationView.getLineHeight(), recommendationView.getLineHeight());
                CenteredImageSpan icon = new CenteredImageSpan(deleteIcon);

                sb.append("  ");
                // Two spaces are appended and the span covers only the first one, which the icon
                // replaces. The second space stays as the gap before the label.
                sb.setSpan(icon, 0, 1, 0);
                sb.append(suggestion.toString());

                recommendationView.setItemType(
                        RecommendationView.RecommendationItemType.ACTION_ITEM_DELETE_HISTORY);
                recommendationView.setText(sb);
            } else if (mRecommendationType == RecommendationType.QUERY) {
                recommendationView.setItemType(
                        RecommendationView.RecommendationItemType.ACTION_ITEM_ALL_RESULTS);
                recommendationView.setText(suggestion.toString());
            }
        } else {

            recommendationView.setSuggestion(suggestion);
        }


        return recommendationView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public boolean isLoading() {
        return mLoading;
    }


    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // The raw, untrimmed constraint is recorded, because publishResults compares it
                // against the raw constraint it receives.
                mLoadingQuery = nullToEmpty(constraint);

                // Earlier searches are cancelled before a new one starts, so only the latest input
                // keeps a request running.
                Traxis.cancelAll(TAG);

                // For example, "  Star " becomes "star" (length 4), which goes to the remote
                // search. "ab" would instead filter the history.
                String query = CharMatcher.WHITESPACE.trimFrom(nullToEmpty(constraint)).toLowerCase();

                List<Suggestion> results = new ArrayList<>();
                FilterResults filteredResults = new FilterResults();
                boolean failure = false;
                RecommendationType recommendationType;

                if (query.length() >= 3) {
                    Log.d(TAG, String.format("performQuery(query=%s) >>>", query));

                    AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();


                    RequestFuture<List<Media>> future = RequestFuture.newFuture();

                    // The request is tagged with TAG, so onStop and the next filtering pass can
                    // cancel it.
                    Traxis.add(RecommendationsRequest.search(query, MAX_RESULTS, authContext, future), TAG);

                    mLoading = true;

                    try {
                        // Blocks this worker thread for up to 5 seconds. A timeout, an interrupt
                        // or a failed request sets failure instead of producing results.
                        List<Media> videoList = future.get(5, TimeUnit.SECONDS);
                        // The LinkedHashSet drops entries that Suggestion equality treats as
                        // duplicates and keeps first-seen order. Its capacity is twice the number
                        // of media.
                        Set<Suggestion> suggestions = new LinkedHashSet<Suggestion>(videoList.size() * 2);
                        for (Media video : videoList) {
                            suggestions.add(new Suggestion(video.name, video.getYearAndCategory()));
                            // The episode name is added even when it is missing or empty. The
                            // length check below drops it.
                            suggestions.add(new Suggestion(video.episodeName, video.getYearAndCategory()));

                            if (video.credits != null) {
                                for (String actor : video.credits.actors) {
                                    suggestions.add(new Suggestion(actor, mActorLabel));
                                }

                                for (String director : video.credits.directors) {
                                    suggestions.add(new Suggestion(director, mDirectorLabel));
                                }
                            }
                        }

                        for (Suggestion suggestion : suggestions) {
                            // Empty texts and texts shorter than THRESHOLD are skipped. For
                            // example, a two-letter actor name is never shown.
                            if (!Strings.isNullOrEmpty(suggestion.mText) && suggestion.mText.length() >= THRESHOLD) {
                                results.add(suggestion);
                            }

                            if (results.size() >= MAX_VISIBLE_RESULTS) {
                                // The all-results label is formatted with the query and the number
                                // of media returned, not the number of suggestions.
                                results.add(new Suggestion(mContext.getString(
                                        R.string.action_all_search_results, query, String.valueOf(videoList.size()))));
                                break;
                            }
                        }

                    } catch (InterruptedException e) {
                        Log.e(TAG, String.format("performFilter(constraint=%s) caught an InterruptedException: \n %s", constraint, e.toString()));
                        failure = true;
                    } catch (ExecutionException e) {
                        Log.e(TAG, String.format("performFilter(constraint=%s) caught an ExecutionException: \n %s", constraint, e.toString()));
                        failure = true;
                    } catch (TimeoutException e) {
                        Log.e(TAG, String.format("performFilter(constraint=%s) caught a TimeoutException: \n %s", constraint, e.toString()));
                        failure = true;
                    }

                    // The remote source is recorded even after a failure.
                    recommendationType = RecommendationType.QUERY;
                } else {
                    if (query.length() > 0) {
                        for (Suggestion result : getResultsFromHistory()) {
                            if (result.match(query)) {
                                results.add(result);
                            }
                        }
                        recommendationType = RecommendationType.HISTORY;
                    } else {
                        for (Suggestion result : getResultsFromHistory()) {
                            results.add(result);
                        }
                        recommendationType = RecommendationType.HISTORY;
                    }
                }

                Log.d(TAG, String.format("performFiltering(constraint=%s) >>> results=%d", constraint, results.size()));

                // The delete-history action is added only when there is at least one history
                // entry. getView draws it as the last row with the close icon.
                if (recommendationType == RecommendationType.HISTORY && !results.isEmpty()) {
                    results.add(new Suggestion(mContext.getString(R.string.action_delete_search_history)));
                }

                // A count of -1 marks a failure, and publishResults then leaves the current list
                // untouched. The loading state is cleared here, because publishResults only clears
                // it when the constraint matches.
                if (!failure) {
                    filteredResults.values = results;
                    filteredResults.count = results.size();
                } else {
                    filteredResults.values = Collections.emptyList();
                    filteredResults.count = -1;
                    mLoading = false;
                    mLoadingQuery = "";
                }

                mRecommendationType = recommendationType;
                return filteredResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {

                // A slower, older filtering pass publishing after a newer one started does not
                // clear the newer pass's loading state, since its constraint no longer matches
                // mLoadingQuery.
                if (nullToEmpty(constraint).equals(mLoadingQuery)) {
                    mLoading = false;
                    mLoadingQuery = "";
                }

                Log.d(TAG, String.format("publishResults(constraint=%s) <<< results=%d", constraint, filterResults.count));

                // Zero results clear the list and invalidate the data set. Positive counts replace
                // the list and notify a change.
                if (filterResults.count > -1) {
                    mResultList.clear();

                    if (filterResults.count > 0) {
                        mResultList.addAll((List<Suggestion>) filterResults.values);
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }

                }

            }
        };
    }

    public void clearHistory() {
        // Only the stored history is deleted. Rows already shown stay until the next filtering
        // pass.
        mSearchPreferences.deleteHistory();
    }

    public boolean areResultsFromHistory() {
        return mRecommendationType == RecommendationType.HISTORY;
    }

    private boolean containsQuery(String input, String query) {
        if (Strings.isNullOrEmpty(input)) {
            return false;
        }

        String preparedInput = CharMatcher.WHITESPACE.trimFrom(input.toLowerCase());
        return preparedInput.contains(query);
    }

    private List<Suggestion> getResultsFromHistory() {
        ArrayList<Suggestion> suggestions = new ArrayList<>();
        // The entries are collected in iterator order and then reversed, so the iterator's last
        // entry is listed first.
        Iterator<String> history = mSearchPreferences.getRecent();
        while (history.hasNext()) {
            suggestions.add(new Suggestion(history.next()));
        }
        Collections.reverse(suggestions);
        return suggestions;
    }

    private String nullToEmpty(CharSequence chars) {
        return chars == null ? "" : chars.toString();
    }
}
