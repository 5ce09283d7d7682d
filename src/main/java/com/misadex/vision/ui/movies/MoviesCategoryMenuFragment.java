/*
 * Builds the movie category sidebar: a sort choice, a multi-select genre grid with an "all" entry,
 * and language-only, original-only and "all" toggles. Every change is reported to the host
 * activity as a TitleFilter. The host must implement OnFilterChangedListener, which onAttach
 * checks by cast. Each click handler updates its field and then calls notifyFilterChanged, which
 * rebuilds the filter from mSortBy, mGenreIds and the two booleans. The sort, the toggles and the
 * genre ids survive re-creation through the saved-state bundle, and onStart resends the current
 * filter. unselect lets outside code clear one language, original or genre filter by key.
 */
package com.misadex.vision.ui.movies;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.json.Genres;
import com.misadex.vision.traxis.requests.TitleFilter;
import com.misadex.vision.ui.common.Button;
import com.misadex.vision.ui.common.HashMapAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class MoviesCategoryMenuFragment extends Fragment {

    /**
     * Filter keys used by unselect and as keys of mFilterMap; CATEGORY_FILTER_ALL only keys the
     * map, while CATEGORY_FILTER_ORIGINAL is matched in unselect but never put in the map.
     */
    public static final String CATEGORY_FILTER_ALL = "filter_all";
    public static final String CATEGORY_FILTER_LANGUAGE = "onlyLanguage";
    public static final String CATEGORY_FILTER_ORIGINAL = "onlyOriginal";

    private static final String ARG_ONLY_LANGUAGE = "onlyLanguage";
    private static final String ARG_ONLY_ORIGINAL = "onlyOriginal";
    private static final String ARG_SORT = "sort";
    private static final String ARG_GENRE_IDS = "genreIds";

    private Button mFilterAll;
    private Button mFilterLanguage;
    private Button mFilterOriginal;

    private GridView mGenreView;

    /**
     * mGenreMap maps genre key to translated label and backs the grid adapter; mFilterMap maps
     * filter key to label.
     */
    private LinkedHashMap<String, String> mGenreMap;
    private LinkedHashMap<String, String> mFilterMap;

    private HashMapAdapter<String, String> mAdapter;
    private OnFilterChangedListener mListener;

    /**
     * Starts as "AZCategory"; the sort radio group replaces it with "YearsCategory" only when
     * by_year is checked.
     */
    private String mSortBy = "AZCategory";
    private boolean mOnlyLanguage = false;
    private boolean mOnlyOriginal = false;

    /**
     * Genre keys sent in the filter; it stays empty while only "all" is selected, because
     * updateGenreListSelection adds keys only in its branch where specific genres are checked.
     */
    private ArrayList<String> mGenreIds = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.movies_all_menu_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restored before the buttons are wired, because their initial checked state reads these
        // fields. The sort, the two toggles and the selected genre ids are saved.
        if (savedInstanceState != null) {
            mSortBy = savedInstanceState.getString(ARG_SORT, "AZCategory");
            mOnlyLanguage = savedInstanceState.getBoolean(ARG_ONLY_LANGUAGE, false);
            mOnlyOriginal = savedInstanceState.getBoolean(ARG_ONLY_ORIGINAL, false);
            mGenreIds = savedInstanceState.getStringArrayList(ARG_GENRE_IDS);
        }

        ((RadioGroup) view.findViewById(R.id.action_sort)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than by_year maps to alphabetical sorting.
                String sortBy = (checkedId == R.id.by_year) ?
                        "YearsCategory" : "AZCategory";
                mSortBy = sortBy;
                notifyFilterChanged();
            }
        });

        mGenreMap = Genres.getTranslatedGenresForVod(getActivity());
        mGenreView = (GridView) view.findViewById(R.id.genre_list);
        // mAdapter is built on mGenreMap; updateGenreListSelection and unselect use it to turn
        // grid positions into genre keys and back.
        mAdapter = new HashMapAdapter<String, String>(getActivity(), R.layout.epg_vertical_filter_item, mGenreMap);

        mGenreView.setFocusable(false);
        mGenreView.setAdapter(mAdapter);
        // The first grid item starts checked; the grid's check state is not rebuilt from restored
        // mGenreIds.
        mGenreView.setItemChecked(0, true);
        mGenreView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // Posted so that the selection update and the filter notification run in a later
                // main-thread pass, after the grid has finished handling the click and its checked
                // positions reflect it.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        updateGenreListSelection(position);
                        notifyFilterChanged();
                    }
                });
            }
        });

        // Force the grid height so that every item is shown without scrolling.
        ViewGroup.LayoutParams layoutParams = mGenreView.getLayoutParams();
        int cellHeight = getResources().getDimensionPixelSize(R.dimen.sidebar_button_height);
        int verticalSpacing = mGenreView.getVerticalSpacing();
        int itemCount = mGenreView.getCount();
        // Counts one row per item: with 10 items, 48 px cells and 8 px spacing the height is 10*48
        // + 9*8 = 552 px; max keeps the spacing term at 0 for an empty grid.
        layoutParams.height = itemCount * cellHeight + Math.max(0, itemCount - 1) * verticalSpacing;
        mGenreView.setLayoutParams(layoutParams);

        // Labels keyed by filter key, read elsewhere through getFilterMap; the language entry
        // shows the default locale's language name, as the button text does.
        mFilterMap = new LinkedHashMap<>();
        mFilterMap.put(CATEGORY_FILTER_ALL, getString(R.string.filter_all));
        String currentLanguage = Locale.getDefault().getDisplayLanguage();
        String filterKey = CATEGORY_FILTER_LANGUAGE;
        mFilterMap.put(filterKey, currentLanguage);

        mFilterLanguage = (Button) view.findViewById(R.id.filter_language);
        mFilterLanguage.setChecked(mOnlyLanguage);
        String text = getString(R.string.filter_in_language_only, Locale.getDefault().getDisplayLanguage());
        mFilterLanguage.setText(text);
        mFilterLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is flipped first and then mirrored on the button, so the field stays
                // what notifyFilterChanged and onSaveInstanceState read.
                mOnlyLanguage = !mOnlyLanguage;
                mFilterLanguage.setChecked(mOnlyLanguage);
                notifyFilterChanged();
            }
        });

        mFilterOriginal = (Button) view.findViewById(R.id.filter_original);
        mFilterOriginal.setChecked(mOnlyOriginal);
        mFilterOriginal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnlyOriginal = !mOnlyOriginal;
                mFilterOriginal.setChecked(mOnlyOriginal);
                notifyFilterChanged();
            }
        });

        mFilterAll = (Button) view.findViewById(R.id.filter_all);
        mFilterAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "All" clears both toggles but leaves the sort and the genre selection as they
                // are.
                mOnlyLanguage = false;
                mFilterLanguage.setChecked(mOnlyLanguage);
                mOnlyOriginal = false;
                mFilterOriginal.setChecked(mOnlyOriginal);
                notifyFilterChanged();
            }
        });
        // Checked only when neither toggle is on; notifyFilterChanged applies the same rule after
        // each change.
        mFilterAll.setChecked(!mOnlyLanguage && !mOnlyOriginal);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that doesn't implement the listener fails at attach time with a message
            // naming the interface, instead of at the first filter change.
            mListener = (OnFilterChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement " + OnFilterChangedListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is enabled only on large devices and only when hosted by
        // MoviesCategoryActivity.
        if (AuthManager.getDevice().isLarge() && getActivity() instanceof MoviesCategoryActivity) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends the filter on every start, so the host gets the defaults on first show and the
        // restored state after re-creation without any click.
        notifyFilterChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, notifyFilterChanged still updates the "all" button but sends
        // nothing while detached.
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_SORT, mSortBy);
        outState.putBoolean(ARG_ONLY_LANGUAGE, mOnlyLanguage);
        outState.putBoolean(ARG_ONLY_ORIGINAL, mOnlyOriginal);
        outState.putStringArrayList(ARG_GENRE_IDS, mGenreIds);
    }

    /**
     * Clears one filter by key: the language or original key turns off that toggle; any other key
     * is looked up as a genre key in the adapter and unchecked in the grid, after which the genre
     * ids are rebuilt from the grid. Every path ends in one notifyFilterChanged.
     */
    public void unselect(String filterId) {
        if (filterId.equals(CATEGORY_FILTER_LANGUAGE)) {
            mOnlyLanguage = false;
            mFilterLanguage.setChecked(false);
        } else if (filterId.equals(CATEGORY_FILTER_ORIGINAL)) {
            mOnlyOriginal = false;
            mFilterOriginal.setChecked(false);
        } else {
            int itemPosition = mAdapter.getItemPosition(filterId);
            mGenreView.setItemChecked(itemPosition, false);
            updateGenreListSelection(itemPosition);
        }
        if (!mOnlyLanguage) {
            mFilterAll.setChecked(true);
        }
        notifyFilterChanged();
    }

    /**
     * Rebuilds mGenreIds from the grid's checked positions after the item at position changed; the
     * "all" entry is found by its key "all", not by a fixed position.
     */
    private void updateGenreListSelection(final int position) {
        final int allPosition = mAdapter.getItemPosition("all");
        mGenreIds = new ArrayList<>();
        SparseBooleanArray checkedItems = mGenreView.getCheckedItemPositions();
        // Example: with "all" plus 9 genres (count 10), 9 checked genres collapse the selection
        // back to "all" alone.
        if (allPosition == position || mGenreView.getCheckedItemCount() - (checkedItems.get(allPosition) ? 1 : 0) == mAdapter.getCount() - 1) {
            // either all items are checked or the user explicitly asked for "all"
            mGenreView.clearChoices();
            mGenreView.setItemChecked(allPosition, true);
        } else {
            // Example: with "all" checked, checking one genre gives a checked count of 2, so "all"
            // is unchecked and that genre's key is collected; unchecking the last remaining genre
            // leaves a count of 0, so "all" is checked again.
            mGenreView.setItemChecked(allPosition, mGenreView.getCheckedItemCount() == 0);
            for (int i = 0, s = checkedItems.size(); i < s; i++) {
                if (i != allPosition && checkedItems.valueAt(i)) {
                    mGenreIds.add((String) mAdapter.getItemKey(checkedItems.keyAt(i)));
                    Log.d("MoviesCategoryMenu", "****" + (String) mAdapter.getItemKey(checkedItems.keyAt(i)));
                }
            }
        }
    }

    /**
     * Keeps the "all" button in step with the toggles even without a listener, then builds a new
     * TitleFilter from the current fields; the language filter uses the locale's language code
     * from getLanguage, not the display name shown on the button.
     */
    private void notifyFilterChanged() {
        mFilterAll.setChecked(!mOnlyLanguage && !mOnlyOriginal);
        if (mListener != null) {
            TitleFilter f = new TitleFilter().sortBy(mSortBy).genres(mGenreIds);
            if (mOnlyLanguage) {
                f.language(Locale.getDefault().getLanguage());
            }
            if (mOnlyOriginal) {
                f.onlyOriginal();
            }
            mListener.onFilterChanged(f);
        }
    }

    /**
     * Both getters return the maps themselves, which are null until onViewCreated has run.
     */
    public LinkedHashMap<String, String> getGenreMap() {
        return mGenreMap;
    }

    public LinkedHashMap<String, String> getFilterMap() {
        return mFilterMap;
    }
}
