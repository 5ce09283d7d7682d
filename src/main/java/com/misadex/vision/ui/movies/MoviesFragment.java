/*
 * Shows the movies section as three pages (landing, kids and my content) in a ViewPager whose
 * swiping is locked, so only the tab RadioGroup changes the page. onViewCreated creates the three
 * page fragments, wires the tabs to page indices and installs an adapter that returns those same
 * instances by index. The action bar title is set in onCreate and again in a task posted by
 * updateActionBarTitle.
 */
package com.misadex.vision.ui.movies;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.misadex.vision.R;
import com.misadex.vision.ui.common.LockableViewPager;
import com.misadex.vision.ui.player.EMPClientFactory;
import com.misadex.vision.ui.style.ActionBarUtil;

public class MoviesFragment extends Fragment {

    /**
     * Page indices shared by the tab listener and the adapter's getItem; both must map the same
     * pages to the same numbers.
     */
    private static final int VIEW_PAGER_MOVIES = 0;
    private static final int VIEW_PAGER_KIDS = 1;
    private static final int VIEW_PAGER_MY_CONTENT = 2;

    private LockableViewPager mViewPager;
    private MoviesMyContentFragment mMoviesMyContentFragment;
    private MoviesKidsFragment mMoviesKidsFragment;
    private MoviesLandingFragment mMoviesLandingFragment;
    public String allMoviesCategory;


    public static MoviesFragment createInstance() {
        return new MoviesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarUtil.setTitle(getActivity(), getString(R.string.menu_movies));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.movies_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        EMPClientFactory.reportApplicationStartupTime(getActivity());

        updateActionBarTitle();

        // New page fragments are created with each view, and the adapter hands out these fields
        // rather than building pages itself.
        mMoviesLandingFragment = MoviesLandingFragment.createInstance();
        mMoviesKidsFragment = MoviesKidsFragment.createInstance();
        mMoviesMyContentFragment = MoviesMyContentFragment.createInstance();

        mViewPager = (LockableViewPager) view.findViewById(R.id.pager);
        //set locked view to disable swiping on the viewPager
        mViewPager.setLocked(true);
        ((RadioGroup) view.findViewById(R.id.tabs)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Any id other than the kids and my-content tabs, including the movies tab, shows
                // the landing page.
                switch (id) {
                    case R.id.tab_kids:
                        mViewPager.setCurrentItem(VIEW_PAGER_KIDS);
                        break;
                    case R.id.tab_my_content:
                        mViewPager.setCurrentItem(VIEW_PAGER_MY_CONTENT);
                        break;
                    default:
                        mViewPager.setCurrentItem(VIEW_PAGER_MOVIES);
                        break;
                }
            }
        });
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                switch (i) {
                    case VIEW_PAGER_KIDS:
                        return mMoviesKidsFragment;
                    case VIEW_PAGER_MY_CONTENT:
                        return mMoviesMyContentFragment;
                    default:
                        return mMoviesLandingFragment;
                }
            }
            @Override
            public int getCount() {
                return 3;
            }
            // The empty restoreState skips the adapter's saved fragment state, so after
            // re-creation the pages come from the new instances above instead of restored ones.
            @Override
            public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
            }
        };
        mViewPager.setAdapter(adapter);
        // With 3 pages the limit is 1, keeping one page on each side of the current page alive;
        // from the middle page all three stay loaded.
        mViewPager.setOffscreenPageLimit(adapter.getCount()-2);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns early when the activity has no action bar. Otherwise it posts to the main looper, so
     * the title is set and the custom view turned off in a later pass, after the current view
     * setup has finished.
     */
    private void updateActionBarTitle() {
        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ActionBarUtil.setTitle(getActivity(), getString(R.string.menu_movies));
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayShowCustomEnabled(false);
            }
        });
    }
}
