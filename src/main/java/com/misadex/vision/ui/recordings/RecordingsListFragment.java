/*
 * Shows the recordings list with a loading view, an empty view, a header (title, meta text and
 * watch button) and a delete-confirmation popup. Header values, choice mode and selection are kept
 * in fields, so callers can set them before the view exists and onViewCreated or updateHeader
 * applies them later. List clicks and button presses go to the RecordingsController given through
 * setRecordingsController. On large devices a MediaDetailMenuFragment child is created in
 * onViewCreated, attached in onResume and removed in onPause. Its listener reloads the list or
 * refreshes the rows and header after a recording changes.
 */
package com.misadex.vision.ui.recordings;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.ui.common.FastSearchListView;
import com.misadex.vision.ui.epg.MediaDetailMenuFragment;
import com.misadex.vision.ui.style.ActionBarUtil;

import java.lang.reflect.Field;

public class RecordingsListFragment extends Fragment {

    private static final String TAG = "RecordingsListFragment";

    private final Handler mHandler = new Handler();

    boolean mListShown = true;

    private View mView;
    private ListView mList;
    private View mProgressContainer;
    private View mListContainer;
    private View mEmptyContainer;

    private View mDeleteVerificationContainer;
    private ImageView mDeleteVerificationCloseBtn;

    private TextView mTitle;
    private TextView mMeta;
    private View mHeader;
    private View mWatchBtn;

    private ListAdapter mAdapter;
    private RecordingsController mRecordingsController;

    private MediaDetailMenuFragment mMediaDetailMenuFragment;

    /**
     * Number of checked rows in delete mode, shown in the action bar title.
     */
    private int mItemCounter = 0;

    /**
     * Posted by every getListView call so the list asks for focus on a later handler turn;
     * onDestroyView removes it before mList is cleared.
     */
    private final Runnable mRequestFocus = new Runnable() {
        public void run() {
            mList.focusableViewAvailable(mList);
        }
    };

    /**
     * Cached list state, applied when the view is created so values set earlier are not lost.
     */
    private int mChoiceMode = ListView.CHOICE_MODE_SINGLE;
    /**
     * -1 means nothing is selected; any other value is checked again when the view is rebuilt on
     * large devices.
     */
    private int mListSelection = -1;
    private int mHeaderVisibility;
    private String mTitleText;
    private String mMetaText;
    private int mWatchBtnVisibility;

    /**
     * To create a new instance of the class.
     *
     * @return A newly created instance of the class.
     */
    public static RecordingsListFragment createInstance() {
        RecordingsListFragment fragment = new RecordingsListFragment();
        // Gives the fragment an empty arguments bundle.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recordings_list_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mView = view;

        // The cast needs the layout's list to be a FastSearchListView; any other ListView type
        // throws here.
        mList = (FastSearchListView) view.findViewById(R.id.list);
        mList.setOnItemClickListener(mOnClickListener);
        mList.setFastScrollEnabled(true);

        // The fast-search scroll indicator starts hidden; setScrollVisibility switches it later.
        if (mList instanceof FastSearchListView) {
            ((FastSearchListView) mList).setScrollVisibility(false);
        }

        mProgressContainer = view.findViewById(R.id.progress_container);
        mListContainer = view.findViewById(R.id.list_container);
        mEmptyContainer = view.findViewById(R.id.empty);
        // The empty container is optional; when present, its add-recording button is hidden and
        // the ListView shows the container whenever the adapter has no rows.
        if (mEmptyContainer != null) {
            mEmptyContainer.findViewById(R.id.add_time_based_recording).setVisibility(View.GONE);
            mList.setEmptyView(mEmptyContainer);
        }

        mDeleteVerificationContainer = view.findViewById(R.id.delete_verification);
        mDeleteVerificationCloseBtn = (ImageView) view.findViewById(R.id.delete_verification_close);
        if ((mDeleteVerificationContainer != null) && (mDeleteVerificationCloseBtn != null)) {
            mDeleteVerificationCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setDeleteVerificationPopupVisibility(false);
                }
            });
        }

        mHeader = view.findViewById(R.id.header);
        mTitle = (TextView) view.findViewById(R.id.title);
        mMeta = (TextView) view.findViewById(R.id.meta);
        mWatchBtn = view.findViewById(R.id.watch_btn);
        mHeader.setVisibility(View.GONE);

        // Unlike the empty-container lookup, this one has no null check, so the layout must
        // contain this ID.
        view.findViewById(R.id.add_time_based_recording).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRecordingsController != null) {
                    mRecordingsController.onCreateTimeBasedRecording();
                }
            }
        });

        mWatchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRecordingsController != null) {
                    mRecordingsController.onPlayRecording();
                }
            }
        });

        // Applies the choice mode and adapter that may have been set before the view existed.
        getListView().setChoiceMode(mChoiceMode);
        setListAdapter(mAdapter);

        updateHeader();

        if (AuthManager.getDevice().isLarge()) {
            mMediaDetailMenuFragment = new MediaDetailMenuFragment();
            mMediaDetailMenuFragment.setPlaybackMode(1);
            mMediaDetailMenuFragment.setRecordingListener(new MediaDetailMenuFragment.RecordingListener() {
                @Override
                public void updateRecording(Media media, Recording.Group recording, boolean deleted) {
                    // After a delete, the screen is left with a back press when the controller's
                    // recording type is non-zero and the group has neither a series nor an event
                    // recording; otherwise the list is reloaded.
                    if (deleted == true) {
                        if ((mRecordingsController.getRecordingType() != 0) && !recording.hasSeriesRecording() && !recording.hasEventRecording()) {
                            getActivity().onBackPressed();
                        } else {
                            mRecordingsController.loadContent();
                        }
                    } else {
                        // When nothing was deleted, the rows and header are only redrawn, with no
                        // reload.
                        if ((mAdapter != null) && (mAdapter instanceof BaseAdapter)) {
                            ((BaseAdapter) mAdapter).notifyDataSetChanged();
                        }
                        if (mRecordingsController != null) {
                            mRecordingsController.updateRecordingsListHeader();
                        }
                    }
                }
            });
            // Restores a selection made through setSelection before the view existed.
            if (mListSelection >= 0) {
                mList.setItemChecked(mListSelection, true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMediaDetailMenuFragment != null) {
            // The child is added again on each resume because onPause removes it, then hidden
            // until updateMediaDetailMenuFragment shows it.
            getChildFragmentManager().beginTransaction().replace(R.id.recordings_media_detail_menu_fragment, mMediaDetailMenuFragment).commit();
            if (AuthManager.getDevice().isLarge()) {
                hideMediaDetailMenuFragment();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMediaDetailMenuFragment != null) {
            getChildFragmentManager().beginTransaction().remove(mMediaDetailMenuFragment).commit();
        }
    }

    private final ListView.OnItemClickListener mOnClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // On large devices, any row click collapses the parent landing fragment's
            // subnavigation.
            if (AuthManager.getDevice().isLarge()) {
                Fragment fragment = getParentFragment();
                if (fragment instanceof RecordingsLandingFragment) {
                    ((RecordingsLandingFragment) fragment).showSubnavigation(false, true);
                }
            }

            ListView l = (ListView) parent;
            onListItemClick(l, v, position, id);
            // In delete mode the title shows the checked count, so three checked rows format the
            // title string with 3.
            if (mRecordingsController.isDeleteMode()) {
                mItemCounter = l.getCheckedItemCount();
                ActionBarUtil.setTitle(getActivity(), getString(R.string.action_delete_multiple_recordings_title, mItemCounter));
            }
        }
    };

    public void setRecordingsController(RecordingsController controller) {
        mRecordingsController = controller;
    }

    public void hideMediaDetailMenuFragment() {
        if (mView != null) {
            mView.findViewById(R.id.recordings_media_detail_menu_fragment).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Needs the detail fragment that onViewCreated creates only on large devices.
     */
    public void updateMediaDetailMenuFragment(Media media, Recording rec1, Recording rec2) {
        Recording.Group group;
        // rec2 joins the group only when its type is 2; otherwise the group holds rec1 alone.
        if ((rec2 != null) && (rec2.type == 2)) {
            group = new Recording.Group(rec1, rec2);
        } else {
            group = new Recording.Group(rec1, null);
        }
        mMediaDetailMenuFragment.update(media, group);

        if (mView != null) {
            mView.findViewById(R.id.recordings_media_detail_menu_fragment).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops a pending focus request from running after mList is set to null.
        mHandler.removeCallbacks(mRequestFocus);
        mList = null;
        mProgressContainer = null;
        mEmptyContainer = null;
        super.onDestroyView();
    }

    /**
     * Nothing is applied until both the title view and the controller exist; setters other than
     * setWatchBtnVisibility only store values until this runs.
     */
    public void updateHeader() {
        if ((mTitle != null) && (mRecordingsController != null)) {
            mTitle.setText(mTitleText);
            mMeta.setText(mMetaText);
            mHeader.setVisibility(mHeaderVisibility);
            mWatchBtn.setVisibility(mWatchBtnVisibility);
        }
    }

    public String getTitleText() {
        return mTitleText;
    }

    public void setTitleText(String titleText) {
        mTitleText = titleText;
    }

    public void setMetaText(String metaText) {
        mMetaText = metaText;
    }

    public void setHeaderVisibility(int headerVisibility) {
        mHeaderVisibility = headerVisibility;
    }

    public void setWatchBtnVisibility(int visibility) {
        // Applied right away as well as stored, unlike the other header setters.
        mWatchBtnVisibility = visibility;
        if (mWatchBtn != null) {
            mWatchBtn.setVisibility(mWatchBtnVisibility);
        }
    }

    public void setScrollVisibility(boolean visible) {
        if (mList instanceof FastSearchListView) {
            ((FastSearchListView) mList).setScrollVisibility(visible);
        }
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mRecordingsController != null) {
            mRecordingsController.onRecordingsListItemClick(l, v, position, id);
            // Any row click also closes the delete popup.
            setDeleteVerificationPopupVisibility(false);
        }
    }

    public int getChoiceMode() {
        return mChoiceMode;
    }

    /**
     * Before the view exists the mode is only stored, and onViewCreated applies it.
     */
    public void setChoiceMode(final int choiceMode) {
        mChoiceMode = choiceMode;
        if (getView() != null) {
            final ListView listView = getListView();

            // Every row is unchecked before the change, so old checks do not carry over into the
            // new mode.
            listView.clearChoices();
            for (int i = 0; i < listView.getCount(); i++) {
                listView.setItemChecked(i, false);
            }
            // The mode change is posted, so it runs on a later main-thread turn, after the clears
            // above.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setChoiceMode(choiceMode);
                }
            });
        }
    }

    public void setDeleteVerificationPopupText(CharSequence text) {
        // getView() must not be null here, so this works only while the view exists.
        TextView tv = (TextView) getView().findViewById(R.id.delete_verification_text);
        if (tv != null) {
            tv.setText(text);
        }
    }

    public void setDeleteVerificationPopupVisibility(boolean visible) {
        if (mDeleteVerificationContainer != null) {
            mDeleteVerificationContainer.setVisibility(visible == true ? View.VISIBLE : View.GONE);
        }
    }

    public void setSelection(int position) {
        // Stored even when the list is absent, so the selection can be restored after the view is
        // created.
        mListSelection = position;

        if (mList != null) {
            if (position >= 0) {
                mList.setItemChecked(position, true);
            } else {
                // A negative position unchecks whatever row is currently checked.
                mList.setItemChecked(mList.getCheckedItemPosition(), false);
            }
        }
    }

    public SparseBooleanArray getCheckedItemPositions() {
        return mList.getCheckedItemPositions();
    }

    public int getCheckedItemsCount() {
        return mList.getCheckedItemCount();
    }

    /**
     * Every call has the side effect of posting a focus request.
     */
    public ListView getListView() {
        mHandler.post(mRequestFocus);
        return mList;
    }

    public void showList(boolean animate) {
        mListShown = true;
        if (animate == true) {
            // The progress view fades out while the list fades in; without animation, any running
            // animations are cleared, and the final visibility is set in both cases.
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        } else {
            mProgressContainer.clearAnimation();
            mListContainer.clearAnimation();
        }
        mProgressContainer.setVisibility(View.GONE);
        mListContainer.setVisibility(View.VISIBLE);
    }

    public void hideList(boolean animate) {
        if (animate == true) {
            // The reverse of showList: the progress view fades in and the list fades out.
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        } else {
            mProgressContainer.clearAnimation();
            mListContainer.clearAnimation();
        }
        mProgressContainer.setVisibility(View.VISIBLE);
        mListContainer.setVisibility(View.GONE);
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(mAdapter);

            // A non-null adapter shows the list; a null adapter shows the progress view when a
            // controller exists, and otherwise only hides the list container.
            if (adapter != null) {
                showList(true);
            } else if (mRecordingsController != null) {
                hideList(false);
            } else {
                mListContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reflective handle to the platform Fragment's private child fragment manager field, or null
     * when that field cannot be found.
     */
    private static final Field sChildFragmentManagerField;

    static {
        Field f = null;
        try {
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
        }
        sChildFragmentManagerField = f;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (sChildFragmentManagerField != null) {
            try {
                // Clears the child fragment manager field after detach; if the field was not found
                // or setting it fails, nothing happens.
                sChildFragmentManagerField.set(this, null);
            } catch (Exception e) {
            }
        }
    }
}
