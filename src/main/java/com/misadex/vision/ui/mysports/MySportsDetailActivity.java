/*
 * Detail screen for a MySportsEvent, laid out as a drawer layout on phones and as a horizontally
 * scrolling two-panel view on tablets. onCreate adds the detail fragment, the phone menu fragment
 * and the recommendations fragment. On tablets it also wires the scroll so the header title
 * follows it and snaps between panel 0 and panel 1. onResume resets the scroll, loads recording
 * data either by a recording id extra or for the event, and refreshes the event from the data
 * provider. Results go to both the detail fragment and the detail menu, and Traxis requests are
 * tagged and cancelled in onPause.
 */
package com.misadex.vision.ui.mysports;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.dal.provider.DataProviderFactory;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ChildRecordingsRequest;
import com.misadex.vision.traxis.requests.RecordingsByEvent;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.ErrorListener;

public class MySportsDetailActivity extends QLVActivity {
    private static final String TAG = "MySportsDetailActivity";

    private static final int DRAWER_GRAVITY = Gravity.RIGHT;
    private static final int SCROLL_DURATION = 400;


    private DrawerLayout mDrawerLayout;
    private MySportsDetailMenuFragment mDetailMenuFragment;
    private MySportsDetailFragment mDetailFragment;
    private HorizontalScrollView mFragmentScroll;
    private MySportsRecommendationsFragment mRecommendationsFragment;

    private MySportsEvent mEvent;
    private String mRecordingId;
    /**
     * True for normal-sized devices. It selects the phone drawer layout or the tablet scroll
     * layout, and decides which fragment supplies the detail menu.
     */
    private boolean mPhone;
    /**
     * Tablet panel index: 0 at the start of the scroll, 1 once scrolled to the second panel.
     */
    private int mCurrentPosition;

    /**
     * The event travels as a Parcelable under the MY_SPORTS_EVENT key, which onCreate reads back.
     * No recording id or playback extra is set here.
     */
    public static Intent createIntent(Context context, final MySportsEvent event) {
        final Intent intent = new Intent(context, MySportsDetailActivity.class);
        intent.putExtra("ch.yuu.tv.MY_SPORTS_EVENT", event);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPhone = AuthManager.getDevice().isNormal();
        setContentView(R.layout.my_sports_detail_activity);
        final ViewGroup.MarginLayoutParams lpTitleCont;
        final LinearLayout titleCont;

        if (mPhone) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerLayout.setDrawerListener(new QLVActivity.OptionMenuDrawerListener(this) {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    View menuView = mDrawerLayout.findViewById(R.id.details_fragment_container);
                    // Moves the detail container left by the drawer width times the slide offset,
                    // so the content slides with the drawer; for example, a 300 px drawer that is
                    // half open shifts the content by -150 px.
                    menuView.setTranslationX(mDrawerLayout.findViewById(R.id.right_drawer).getWidth() * slideOffset * -1);
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            });
            titleCont = null;
            lpTitleCont = null;
        } else {
            mFragmentScroll = (HorizontalScrollView) findViewById(R.id.fragment_scroll);
            // A tablet layout without the header title container finishes the activity and returns
            // before any fragment is added or the event is read.
            if ((titleCont = (LinearLayout) findViewById(R.id.my_sports_detail_tablet_header_title_container)) == null) {
                finish();
                return;
            } else {
                lpTitleCont = (ViewGroup.MarginLayoutParams) titleCont.getLayoutParams();
            }
        }

        // The playback extra defaults to 0 when absent. The isFinishing checks below keep
        // fragments from being added to a finishing activity.
        mDetailFragment = MySportsDetailFragment.createInstance(getIntent().getIntExtra("ch.yuu.tv.PLAYBACK", 0));
        if (!isFinishing()) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.details_fragment_container, mDetailFragment)
                    .commit();
        }

        if (mPhone && !isFinishing()) {
            mDetailMenuFragment = new MySportsDetailMenuFragment();
            getFragmentManager().beginTransaction().add(R.id.right_drawer, mDetailMenuFragment).commit();
        }

        if (getIntent().getExtras().containsKey("ch.yuu.tv.MY_SPORTS_EVENT")) {
            // mEvent is only set when this extra is present.
            mEvent = getIntent().getExtras().getParcelable("ch.yuu.tv.MY_SPORTS_EVENT");
        }

        if (getIntent().getExtras().containsKey("ch.yuu.tv.EXTRA_RECORDING_ID")) {
            mRecordingId = getIntent().getStringExtra("ch.yuu.tv.EXTRA_RECORDING_ID");
        } else {
            mRecordingId = null;
        }

        if (!mPhone) {
            mFragmentScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    final int scrollX = mFragmentScroll.getScrollX();
                    if (mRecommendationsFragment != null && mRecommendationsFragment.getView() != null) {
                        // While scrollX is at most the left panel width, the title's start margin
                        // shrinks with the scroll; for example, a 100 px left margin at scrollX 40
                        // gives 60. Past that width the margin holds at default_space.
                        if (scrollX <= getResources().getDimensionPixelSize(R.dimen.my_sports_details_left_panel_width)) {
                            lpTitleCont.setMargins(getResources().getDimensionPixelSize(R.dimen.my_sports_details_left_margin) - scrollX, 0, 0, 0);
                        } else {
                            lpTitleCont.setMargins(getResources().getDimensionPixelSize(R.dimen.default_space), 0, 0, 0);
                        }
                        titleCont.setLayoutParams(lpTitleCont);
                    }
                }
            });

            // Snap to the nearest panel when the user lifts the finger
            mFragmentScroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The midpoint is half of the recommendations view width minus the end margin.
                    // With width 1000 and margin 100 it is 450, so releasing at scrollX 500
                    // animates to 900 and panel 1, while releasing at 300 animates back to the
                    // scroll view's left and panel 0. Returning true consumes only up and cancel
                    // events, so the scroll view does not handle the release itself.
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        final int currentScroll;
                        final int scrollX = mFragmentScroll.getScrollX();
                        if (mRecommendationsFragment != null && mRecommendationsFragment.getView() != null) {
                            final int calculatedCenterPos = (mRecommendationsFragment.getView().getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.my_sports_details_fragment_margin_end)) / 2;
                            if (scrollX >= calculatedCenterPos) {
                                currentScroll = calculatedCenterPos * 2;
                                mCurrentPosition = 1;
                            } else {
                                currentScroll = mFragmentScroll.getLeft();
                                mCurrentPosition = 0;
                            }
                            ObjectAnimator anim = ObjectAnimator.ofInt(mFragmentScroll, "scrollX", currentScroll);
                            anim.setDuration(SCROLL_DURATION).start();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        // On phones the recommendations get their own container. On tablets they are added to the
        // same container as the details, forming the second scroll panel.
        mRecommendationsFragment = MySportsRecommendationsFragment.createInstance(mEvent);
        getFragmentManager()
                .beginTransaction()
                .add(mPhone ? R.id.recommendations_fragment_container : R.id.details_fragment_container, mRecommendationsFragment)
                .commit();

        // Toggles between panels with the same 400 ms animation as the touch snap. The panel 1
        // target is the full width minus the end margin, which matches the snap target up to
        // integer rounding.
        mRecommendationsFragment.setOnArrowClickListener(new MySportsRecommendationsFragment.OnArrowClickListener() {
            @Override
            public void onArrowClick() {
                final int scrollX;
                if (mCurrentPosition == 0) {
                    scrollX = mRecommendationsFragment.getView().getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.my_sports_details_fragment_margin_end);
                    mCurrentPosition = 1;
                } else {
                    scrollX = mFragmentScroll.getLeft();
                    mCurrentPosition = 0;
                }

                ObjectAnimator anim = ObjectAnimator.ofInt(mFragmentScroll, "scrollX", scrollX);
                anim.setDuration(SCROLL_DURATION).start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume snaps tablets back to panel 0 and reloads the recordings and the event.
        if (mFragmentScroll != null) {
            mFragmentScroll.scrollTo(mFragmentScroll.getLeft(), 0);
            mCurrentPosition = 0;
        }

        if (mRecordingId != null) {
            loadTimeBasedRecording(mRecordingId);
        } else {
            loadRecordingForEvent(mEvent);
        }

        // Recording changes reported by the menu are forwarded through updateRecordingGroup to
        // both the detail fragment and the menu.
        getDetailMenu().setRecordingListener(new MySportsDetailMenuFragment.RecordingListener() {
            @Override
            public void updateRecording(MySportsEvent event, Recording.Group group, boolean rewatch) {
                updateRecordingGroup(group);
            }
        });

        DataProviderFactory.createMySportsDataProvider().getEventById(mEvent.getId(), new Response.Listener<MySportsEvent>() {
            @Override
            public void onResponse(MySportsEvent event) {
                // The refreshed event replaces mEvent, so later clicks and loads use the fetched
                // copy.
                mEvent = event;
                mDetailFragment.updateEvent(mEvent);
                getDetailMenu().update(mEvent);
            }
        }, new ErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error) {
                showAlert(error);
            }
        });
    }

    /**
     * Wraps the single child recording in a Recording.Group with a null second argument, so it
     * flows through the same listener as event recordings.
     */
    private void loadTimeBasedRecording(String recordingId) {
        final ChildRecordingsRequest.Builder builder = new ChildRecordingsRequest.Builder(recordingId, AuthManager.getInstance().getProfileContext());
        builder.listener(new Response.Listener<Recording>() {
            @Override
            public void onResponse(Recording response) {
                mRecordingGroupResponseListener.onResponse(new Recording.Group(response, null));
            }
        });
        Traxis.add(builder.build(), TAG);
    }

    private void loadRecordingForEvent(MySportsEvent event) {
        // Only event ids containing a comma trigger a lookup; any other id leaves the recording
        // views unchanged.
        if (event.getId().contains(",")) {
            Traxis.add(new RecordingsByEvent(event.getId(), AuthManager.getInstance().getProfileContext(), mRecordingGroupResponseListener, new ErrorListener(this) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showAlert(error);
                }
            }), TAG);
        }
    }

    /**
     * Plays the same slide animation that the home button uses on phones, but here on every
     * device.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_slide_out, R.anim.left_slide_in);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, with the slide animation only on phones. The menu action
        // toggles the drawer only on phones but is reported as handled on both.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                if (mPhone) {
                    overridePendingTransition(R.anim.left_slide_out, R.anim.left_slide_in);
                }
                return true;
            case R.id.action_menu:
                if (mPhone) {
                    toggleDrawer();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Phones use the drawer menu fragment; tablets use the menu obtained from the detail fragment.
     */
    public MySportsDetailMenuFragment getDetailMenu() {
        return mPhone ? mDetailMenuFragment : mDetailFragment.getDetailMenu();
    }

    /**
     * Created as a field initializer, so it already exists when onResume passes it to the
     * recording loads.
     */
    private final Response.Listener<Recording.Group> mRecordingGroupResponseListener = new Response.Listener<Recording.Group>() {
        @Override
        public void onResponse(Recording.Group response) {
            getDetailMenu().updateRecording(response);
            mDetailFragment.updateRecording(response);
        }
    };

    /**
     * Null-checks both targets, unlike mRecordingGroupResponseListener.
     */
    public void updateRecordingGroup(final Recording.Group recordingGroup) {
        if (mDetailFragment != null) {
            mDetailFragment.updateRecording(recordingGroup);
        }

        if (getDetailMenu() != null) {
            getDetailMenu().updateRecording(recordingGroup);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels every request added with TAG, so their listeners are not delivered after
        // pausing.
        Traxis.cancelAll(TAG);
    }

    @Override
    protected void onStop() {
        super.onStop();

        final Fragment dialog = getFragmentManager().findFragmentByTag("recording_dialog_fragment");
        if (dialog != null) {
            getFragmentManager().beginTransaction().hide(dialog);
        }
    }

    /**
     * Only usable on phones, where mDrawerLayout is set; the drawer opens from the right edge.
     */
    private void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(DRAWER_GRAVITY)) {
            mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
        } else {
            mDrawerLayout.openDrawer(DRAWER_GRAVITY);
        }
    }
}
