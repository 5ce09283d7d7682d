/*
 * Builds its view in code: a SearchTextView above a ListView whose PredictionsAdapter is filtered
 * with the field's text. The field's suggest callback re-filters the list. Its search callback and
 * a chosen list row both go through search, which hides the keyboard and passes the term to the
 * listener, while its cancel callback only notifies the listener. The arguments set by
 * createInstance give the initial text and the left action once the view exists; onResume focuses
 * the field, and onStop stops the adapter and hides the keyboard.
 */
package com.misadex.vision.ui.search;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.misadex.vision.auth.AuthManager;

/**
 * Search field with autocomplete: typing fills the list below the field with suggestions from the
 * recommendations service or, for short text, from the search history (see PredictionsAdapter).
 * Choosing a suggestion or starting the search reports the term; the field's cancel action
 * reports that the autocomplete was left.
 */
public class SidebarSearchFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onSearch(String searchTerm);

        void onCancelAutoComplete();
    }

    /** Text the field shows when the fragment's view is created. */
    private static final String ARG_INITIAL_QUERY = "initialQuery";
    /** Whether the field shows its left (cancel) action. */
    private static final String ARG_ACTION_LEFT_ENABLED = "actionLeftEnabled";

    private OnFragmentInteractionListener mListener;
    private SearchTextView mSearchTextView;
    private PredictionsAdapter mAdapter;

    /**
     * The values go in the arguments Bundle, which the platform keeps when it recreates the
     * fragment through the public empty constructor.
     */
    public static SidebarSearchFragment createInstance(String initialQuery, boolean actionLeftEnabled) {
        SidebarSearchFragment fragment = new SidebarSearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_INITIAL_QUERY, initialQuery);
        args.putBoolean(ARG_ACTION_LEFT_ENABLED, actionLeftEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    public SidebarSearchFragment() {
    }

    /**
     * The listener is not part of the arguments, so after recreation it must be set again; until
     * then search and cancel reach no one.
     */
    public void setFragmentInteractionListener(OnFragmentInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Whether the list shows suggestions for the typed text (not the search history).
     */
    public boolean hasSuggestions() {
        // Returns false before onCreateView, because the adapter does not exist yet.
        return mAdapter != null && mAdapter.getCount() > 0 && !mAdapter.areResultsFromHistory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        mSearchTextView = new SearchTextView(getActivity());
        root.addView(mSearchTextView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ListView suggestions = new ListView(getActivity());
        // Height 0 with weight 1 makes the list fill whatever height the field leaves.
        root.addView(suggestions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The adapter's preferences are built from the user info of the profile context that
        // AuthManager holds at view creation.
        mAdapter = new PredictionsAdapter(getActivity(), SearchPreferences.getInstance(getActivity(),
                AuthManager.getInstance().getProfileContext().userInfo));
        suggestions.setAdapter(mAdapter);
        suggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds only as long as the adapter's rows are RecommendationView
                // instances.
                RecommendationView item = (RecommendationView) view;
                switch (item.getItemType()) {
                    case ACTION_ITEM_DELETE_HISTORY:
                        // After clearing, the list is filtered again with the current text so the
                        // emptied history shows at once.
                        mAdapter.clearHistory();
                        mAdapter.getFilter().filter(mSearchTextView.getText());
                        break;
                    case ACTION_ITEM_ALL_RESULTS:
                        // The all-results row searches the whole typed text rather than a row
                        // phrase.
                        search(mSearchTextView.getText());
                        break;
                    default:
                        // Any other row searches the phrase that row shows.
                        search(item.getPhrase());
                        break;
                }
            }
        });

        mSearchTextView.setOnSearchListener(new SearchTextView.OnSearchListener() {
            @Override
            public void onSuggest(SearchTextView searchView, String query) {
                mAdapter.getFilter().filter(query);
            }

            @Override
            public void onSearch(SearchTextView searchView, String query) {
                search(query);
            }

            @Override
            public void onCancel(SearchTextView searchView) {
                if (mListener != null) {
                    mListener.onCancelAutoComplete();
                }
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        String initialQuery = args != null ? args.getString(ARG_INITIAL_QUERY) : null;
        // With no arguments, or with a bundle missing the key, the left action is enabled.
        mSearchTextView.setActionLeftEnabled(args == null || args.getBoolean(ARG_ACTION_LEFT_ENABLED, true));
        // A null initial query becomes an empty field.
        mSearchTextView.setText(initialQuery != null ? initialQuery : "", true);
        // shows the history, or suggestions for the initial text
        mAdapter.getFilter().filter(mSearchTextView.getText());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested on every resume, not only on the first one.
        mSearchTextView.requestSearchFocus();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, so leaving the screen stops the adapter and does not leave the
        // keyboard up.
        mAdapter.onStop();
        mSearchTextView.hideKeyboard();
    }

    private void search(String searchTerm) {
        // The keyboard is hidden even when no listener is set.
        mSearchTextView.hideKeyboard();
        if (mListener != null) {
            mListener.onSearch(searchTerm);
        }
    }
}
