/*
 * Shows the main menu with a profile submenu and an options submenu, and forwards clicks on tagged
 * entries and profile rows to the host activity through OnMenuEntryClickListener. onViewCreated
 * wires the views, the ProfileListAdapter and a retry timer. onResume then calls loadProfiles,
 * which fetches the profiles from SSO and retries after an empty list or an error until
 * scheduleLoadProfiles runs out of attempts. onPause cancels the pending request and the timer.
 * Each adapter change triggers adjustProfileMenuHeight, which animates the profile list open or
 * closed inside the root ScrollView.
 */
package com.misadex.vision.ui.menu;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.requests.GetProfilesRequest;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.common.Button;
import com.misadex.vision.ui.common.CountDownTimer;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVActivityIndicator;

import java.util.List;

/**
 * Fragment that hold the application main menu and allows the user to navigate through it.
 *
 */
public class MainMenuFragment extends Fragment {

    private final static String TAG = MainMenuFragment.class.getSimpleName();
    /**
     * Only children whose tag equals this string get the click listener and take part in
     * checked-state updates.
     */
    private final static String MENU_ITEM_TAG = "menu_item";
    private final static String STATE_MENU_ENTRY = "checkedMenuEntry";

    private final static int PROFILE_MENU_SLIDE_ANIMATION_BREAK_DURATION_MS = 100;
    private final static int PROFILE_MENU_SLIDE_ANIMATION_STEP_DURATION_MS = 300;
    /**
     * With a 10 s delay and at most 5 retries, one resume makes up to 6 attempts, and the last one
     * starts at least 50 s after the first.
     */
    private final static int LOAD_PROFILE_RETRY_TIME = 10*1000;
    private final static int LOAD_PROFILE_MAX_RETRIES = 5;

    private ViewGroup mSubmenuProfile;
    private ViewGroup mSubmenuOptions;
    private ListView mProfileMenu;
    private QLVActivityIndicator mActivityIndicator;
    private CheckedTextView mProfileMenuToggle;
    private TextView mCurrentProfileName;

    private OnMenuEntryClickListener mListener;

    private ProfileListAdapter mProfileAdapter;

    private CountDownTimer mLoadProfileRetryTimer;
    private int mLoadProfileRetryCount;
    /**
     * Id of the menu entry shown as checked. It is kept even while paused so onResume can reapply
     * it, and it is written to the saved state.
     */
    private int mCheckedMenuEntry;

    /**
     * Set once a non-empty profile list arrives, which stops later resumes from fetching again. It
     * is reset to false each time the view is created.
     */
    private boolean mProfilesLoaded;

    /**
     * Latest profile request, kept so onPause can cancel it, since a cancelled Volley request
     * delivers no callback.
     */
    private Request<List<Profile>> mProfileRequest;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment MainMenuFragment.
     */
    public static MainMenuFragment createInstance() {
        return new MainMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        // adjustProfileMenuHeight relies on the root being a ScrollView.
        return inflater.inflate(R.layout.main_menu_fragment, container, false);
    }
    
    /**
     * Runs on every adapter change, since each add, addAll, clear and remove notifies, so one
     * profile reload resizes the list several times. The isAdded check avoids getView and
     * getResources calls after the fragment has left its activity.
     */
    private DataSetObserver mProfileMenuObserver = new DataSetObserver(){
        @Override
        public void onChanged() {
            if (isAdded()) adjustProfileMenuHeight();
        }
    };
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSubmenuProfile = (ViewGroup) view.findViewById(R.id.submenu_profile);
        mSubmenuOptions = (ViewGroup) view.findViewById(R.id.submenu_options);
        mProfileMenu = (ListView) mSubmenuProfile.findViewById(R.id.profile_list);
        mProfileMenuToggle = (Button) mSubmenuProfile.findViewById(R.id.profile_list_toggle);
        mCurrentProfileName = (TextView) mSubmenuProfile.findViewById(R.id.menu_current_profile);
        mActivityIndicator = (QLVActivityIndicator) mSubmenuProfile.findViewById(R.id.profile_list_spinner);

        view.findViewById(R.id.menu_my_sports).setVisibility(View.VISIBLE);

        // One listener is shared by every tagged entry in both submenus. The clicked view's id
        // tells the host which entry was chosen, and clicks are dropped while no listener is
        // attached.
        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) mListener.onMenuEntryClick(view.getId());
            }
        };
        for (int i = 0, n = mSubmenuProfile.getChildCount(); i < n; i++) {
            View menuEntry = mSubmenuProfile.getChildAt(i);
            if (MENU_ITEM_TAG.equals(menuEntry.getTag())) menuEntry.setOnClickListener(menuListener);
        }

        for (int i = 0, n = mSubmenuOptions.getChildCount(); i < n; i++) {
            View menuEntry = mSubmenuOptions.getChildAt(i);
            if (MENU_ITEM_TAG.equals(menuEntry.getTag())) menuEntry.setOnClickListener(menuListener);
        }

        mProfileAdapter = new ProfileListAdapter(getActivity());
        mProfileMenu.setAdapter(mProfileAdapter);
        mProfileAdapter.registerDataSetObserver(mProfileMenuObserver);

        mProfileMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int item, long l) {
                // The trailing create row is unchecked at once so it never stays selected, and it
                // asks the host to create a profile instead of selecting one.
                if (mProfileAdapter.isCreate(item)) {
                    mProfileMenu.setItemChecked(item, false);
                    if (mListener != null) mListener.onCreateProfile();
                } else if (mListener != null) mListener.onProfileSelected(mProfileAdapter.getItem(item));
            }
        });

        // Stays disabled until a non-empty profile list has arrived, so the list cannot be
        // expanded before then.
        mProfileMenuToggle.setEnabled(false);
        mProfileMenuToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Checkable) view).toggle();
                adjustProfileMenuHeight();
            }
        });

        // Works as a single-shot delay: the total time and the tick interval are both
        // LOAD_PROFILE_RETRY_TIME, so ticks do nothing and only onFinish triggers the next
        // loadProfiles attempt.
        mLoadProfileRetryTimer = new CountDownTimer(LOAD_PROFILE_RETRY_TIME, LOAD_PROFILE_RETRY_TIME) {
            @Override
            public void onTick(long l) {}

            @Override
            public void onFinish() {
                loadProfiles();
            }
        };

        mProfilesLoaded = false;

        // Falls back to the current field value when the key is missing.
        if (savedInstanceState != null)
            mCheckedMenuEntry = savedInstanceState.getInt(STATE_MENU_ENTRY, mCheckedMenuEntry);
    }

    private void loadProfiles() {
        // This guard stops a successful load from being repeated for the same view, even though
        // onResume calls this method every time.
        if (mProfilesLoaded) return;

            Response.Listener<List<Profile>> onSuccess = new Response.Listener<List<Profile>>() {
                @Override
                public void onResponse(List<Profile> profiles) {
                    // An empty list is treated like a failure. The load is retried if attempts
                    // remain; otherwise only the spinner is hidden and no error is shown to the
                    // user.
                    if (profiles.isEmpty()) {
                        Log.e(TAG, "Empty list of profiles received from SSO");
                        if (!scheduleLoadProfiles()) mActivityIndicator.setVisibility(View.GONE);
                    } else {
                        synchronized (this) {
                            mProfilesLoaded = true;
                            mLoadProfileRetryCount = 0;
                            mLoadProfileRetryTimer.cancel();
                        }

                        mActivityIndicator.setVisibility(View.GONE);
                        mProfileMenu.setVisibility(View.VISIBLE);
                        mCurrentProfileName.setVisibility(View.VISIBLE);
                        mProfileMenuToggle.setEnabled(true);
                        // Clearing before addAll replaces the list instead of appending to it.
                        // setCheckedProfile then removes the active profile from the rows and
                        // shows its nickname above them.
                        mProfileAdapter.clear();
                        mProfileAdapter.addAll(profiles);
    
                        Profile currentUser = AuthManager.getInstance().getProfileContext().userInfo;
                        setCheckedProfile(currentUser);
                    }
                }
            };
        AuthManager authManager = AuthManager.getInstance();
        final TokenInfo subscriberToken = authManager.getSubscriberToken();

        // The ErrorListener from ui.common is the fallback. Its own onErrorResponse runs only
        // after the last retry is used up, so earlier failures are just logged.
        Request<List<Profile>> request = new GetProfilesRequest(subscriberToken, onSuccess, new ErrorListener(getActivity()) {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error while loading profiles", error);
                if (!scheduleLoadProfiles()) {
                    mActivityIndicator.setVisibility(View.GONE);
                    super.onErrorResponse(error);
                }
            }
        });

        mProfileRequest = request;
        SSO.add(request, TAG);
    }

    /**
     * Restarts the timer and returns true while fewer than LOAD_PROFILE_MAX_RETRIES retries have
     * been made. For example, a count of 4 becomes 5 and returns true, and the next call at 5
     * returns false without scheduling anything.
     */
    private synchronized boolean scheduleLoadProfiles() {
        if (mLoadProfileRetryCount < LOAD_PROFILE_MAX_RETRIES) {
            Log.d(TAG, "Scheduling load profiles");
            mLoadProfileRetryCount++;
            mLoadProfileRetryTimer.restart();
            return true;
        } else {
            Log.e(TAG, "Unable to load profiles: limit of tries has been reached");
            return false;
        }
    }

	/**
	 * Reapplies the stored checked entry now that isResumed is true. The retry budget is reset so
	 * each resume gets a fresh set of attempts.
	 */
	public void onResume() {
		super.onResume();
		setMenuEntryChecked(mCheckedMenuEntry);
        mLoadProfileRetryCount = 0;
		loadProfiles();
	}

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the request and the retry timer so neither touches the views while paused.
        // onResume starts loading again if profiles are still missing.
        Traxis.cancelAll(TAG);
        if (mProfileRequest != null) mProfileRequest.cancel();
        mLoadProfileRetryTimer.cancel();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface only gets a warning. mListener then stays
        // null, and every click handler does nothing.
        try {
            mListener = (OnMenuEntryClickListener) activity;
        } catch (ClassCastException e) {
            Log.w(MainMenuFragment.class.getSimpleName(), activity + " should implement OnMenuEntryClickListener and OnProfileEntryClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks arriving after detach do not reach the old activity.
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_MENU_ENTRY, mCheckedMenuEntry);
    }

    public void setMenuEntryChecked(int menuEntry) {
        // Views are updated only while resumed. The id is stored either way and applied later by
        // onResume.
        if (isResumed()) {
            for (int i = 0, n = mSubmenuProfile.getChildCount(); i < n; i++) {
                View v = mSubmenuProfile.getChildAt(i);
                // Only the child whose id equals menuEntry ends up checked, and all other
                // checkable menu items are unchecked. An id that matches no child unchecks them
                // all.
                if (MENU_ITEM_TAG.equals(v.getTag()) && v instanceof Checkable)
                    ((Checkable) v).setChecked(v.getId() == menuEntry);
            }

            for (int i = 0, n = mSubmenuOptions.getChildCount(); i < n; i++) {
                View v = mSubmenuOptions.getChildAt(i);
                if (MENU_ITEM_TAG.equals(v.getTag()) && v instanceof Checkable)
                    ((Checkable) v).setChecked(v.getId() == menuEntry);
            }
        }
        mCheckedMenuEntry = menuEntry;
    }

    private void setCheckedProfile(Profile profile) {
        // Relies on Profile equality: remove drops the matching row, so the current profile
        // appears only in mCurrentProfileName and not in the selectable list.
        if (mCurrentProfileName != null && profile != null) {
            mCurrentProfileName.setText(profile.nickname);
            mProfileAdapter.remove(profile);
        }
    }

    private void scrollScrollViewTo(int y) {
        // Animates the root ScrollView's scrollY property over one 300 ms step.
        ObjectAnimator anim = ObjectAnimator.ofInt(getView(), "scrollY", y);
        anim.setDuration(PROFILE_MENU_SLIDE_ANIMATION_STEP_DURATION_MS);
        anim.start();
    }

    private void setProfileListHeightTo(final int height) {
        // Posted to the view's message queue so the height change lands after the current layout
        // or animation frame rather than during it.
        getView().post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = mProfileMenu.getLayoutParams();
                params.height = height;
                mProfileMenu.setLayoutParams(params);
                mProfileMenu.requestLayout();
                getView().forceLayout();
            }
        });
    }

    private void adjustProfileMenuHeight() {
        final ScrollView scrollView = (ScrollView) getView();
        // Layout params may hold negative constants such as MATCH_PARENT or WRAP_CONTENT, and
        // clamping to 0 treats those as a closed list.
        final int originalHeight = Math.max(0, mProfileMenu.getLayoutParams().height);
        final int itemCount = mProfileAdapter != null ? mProfileAdapter.getCount() : 0;
        // This is the full height of all rows, the create row included. For example, 3 rows of 48
        // px with 2 px dividers give 3*48 + 2*2 = 148. At least one divider is always counted, so
        // a single row gives 48 + 2 = 50.
        final int desiredHeightFull = itemCount
                * getResources().getDimensionPixelSize(R.dimen.text_control_height)
                + Math.max(1, (itemCount - 1)) * mProfileMenu.getDividerHeight();

        // measure(0, 0) passes UNSPECIFIED specs, so getMeasuredHeight gives the options submenu's
        // natural height even if it has not been laid out yet.
        mSubmenuOptions.measure(0, 0);
        // This is the room left for the list with nothing scrolled: the ScrollView height minus
        // the options submenu, the profile submenu paddings, the toggle, one divider and the
        // current profile label.
        final int desiredHeightMaxNoScroll = scrollView.getHeight()
                - mSubmenuOptions.getMeasuredHeight()
                - mSubmenuProfile.getPaddingTop()
                - mProfileMenuToggle.getHeight()
                - mProfileMenu.getDividerHeight()
                - mSubmenuProfile.findViewById(R.id.menu_current_profile).getHeight()
                - mSubmenuProfile.getPaddingBottom();

        int desiredHeight;

        // An open list is capped at the no-scroll height for the animation, and a closed list
        // targets 0.
        if (mProfileMenuToggle.isChecked()) desiredHeight = 
                Math.min(desiredHeightFull, desiredHeightMaxNoScroll);
        else desiredHeight = 0;

        mProfileMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mProfileMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Closing an open list takes two paths. If the view is scrolled, it first scrolls back to
        // the top and waits 400 ms (a 100 ms break plus one 300 ms step) before shrinking.
        // Otherwise it sets the capped height and shrinks right away. The shrink always starts
        // from the capped height, because the open state may have left the list at its full,
        // uncapped height.
        if (desiredHeight == 0 && originalHeight > 0) {
            final int currentScrollY = scrollView.getScrollY();
            // First scroll-up to have the max height
            if (currentScrollY > 0) scrollScrollViewTo(0);
            else setProfileListHeightTo(Math.min(desiredHeightFull, desiredHeightMaxNoScroll));

            // Wait and then animate the removal
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation anim = new HeightAnimation(mProfileMenu, Math.min(desiredHeightFull, desiredHeightMaxNoScroll), 0);

                    // Reapplies the capped height as the animation starts, in case the list still
                    // has its full height after scrolling back.
                    if (currentScrollY > 0) anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) {
                            setProfileListHeightTo(Math.min(desiredHeightFull, desiredHeightMaxNoScroll));
                        }

                        @Override public void onAnimationEnd(Animation animation) {}
                        @Override public void onAnimationRepeat(Animation animation) {}
                    });

                    mProfileMenu.startAnimation(anim);
                }
            }, currentScrollY == 0 ? 0 : PROFILE_MENU_SLIDE_ANIMATION_BREAK_DURATION_MS + PROFILE_MENU_SLIDE_ANIMATION_STEP_DURATION_MS);
        } else if (desiredHeight > 0) {
            // Handles opening, and resizing an open list after a data change. The list animates to
            // the capped height, then after 100 ms switches to the full height and scrolls by the
            // overflow. For example, a full height of 148 and a cap of 100 animate to 100, then
            // set 148 and scroll to 48, bringing the hidden rows into view.
            Animation anim = new HeightAnimation(mProfileMenu, originalHeight, desiredHeight);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}

                @Override public void onAnimationEnd(Animation animation) {
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setProfileListHeightTo(desiredHeightFull);
                            scrollScrollViewTo(desiredHeightFull - desiredHeightMaxNoScroll);
                        }
                    }, PROFILE_MENU_SLIDE_ANIMATION_BREAK_DURATION_MS);
                }
            });
            mProfileMenu.startAnimation(anim);
        } else if (desiredHeight == 0 && originalHeight == 0) {
            // When the list is already closed, the zero height is applied directly with no
            // animation.
            ViewGroup.LayoutParams params = mProfileMenu.getLayoutParams();
            params.height = 0;
            mProfileMenu.setLayoutParams(params);
            mProfileMenu.requestLayout();
        }
    }

    /**
     * Animates a view's layout height over one 300 ms step, rewriting its layout params on every
     * frame.
     */
    class HeightAnimation extends Animation {
        private View view;
        private int startHeight;
        private int targetHeight;

        public HeightAnimation(View view, int startHeight, int targetHeight) {
            this.view = view;
            this.startHeight = startHeight;
            this.targetHeight = targetHeight;
            setDuration(PROFILE_MENU_SLIDE_ANIMATION_STEP_DURATION_MS);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Blends linearly between start and target. For example, 100 to 0 at interpolatedTime
            // 0.25 gives 0.75*100 + 0.25*0 = 75 px.
            params.height = (int) ((1.0 - interpolatedTime) * startHeight + interpolatedTime * targetHeight);
            view.setLayoutParams(params);
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnMenuEntryClickListener {
        void onProfileSelected(Profile profile);
        void onMenuEntryClick(int id);
        void onCreateProfile();
    }

    public interface OnMainMenuListener {
        void mainMenuOpen();
        void mainMenuHide();
    }
}
