/*
 * Shows one programme's details on a tablet as two fragments side by side inside a horizontal
 * scroller, which snaps between a left details page and a right recommendations page. onCreate
 * adds the left fragment at once and reads an event id and an optional recording id from the
 * intent extras. It then requests the event, and only when the event arrives does it add the right
 * fragment and start the recording lookup. The scroll listener, the touch listener and the arrow
 * click share mCurrentPosition and the title container's margins. Every request is tagged with
 * TAG, which onDestroy passes to cancelAll.
 */
package com.misadex.vision.ui.epg;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;

import com.android.volley.Response;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ChildRecordingsRequest;
import com.misadex.vision.traxis.requests.EventRequest;
import com.misadex.vision.traxis.requests.RecordingsByEvent;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.events.MediaDetailTabletFragment;
import com.misadex.vision.ui.events.TitleRecommendationsFragment;

public class MediaDetailTabletActivity extends QLVActivity {

	private static final String TAG = "EPGMediaDetailActivity";
	private static final int SCROLL_DURATION = 400;

	private HorizontalScrollView mFragmentScroll;
	private Media mMedia;
	private MediaDetailTabletFragment mLeftFragment;
	private TitleRecommendationsFragment mRightFragment;

	private LinearLayout mTitleContainer;
	/**
	 * Layout params of the title container, changed in place by the scroll listener and then
	 * reapplied.
	 */
	private ViewGroup.MarginLayoutParams mlp;
	/**
	 * 0 means the left page is showing and 1 the right page; the arrow click reads it to choose
	 * which way to scroll.
	 */
	private int mCurrentPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.media_detail_tablet_activity);

		mFragmentScroll = (HorizontalScrollView) findViewById(R.id.fragment_scroll);


		mTitleContainer = (LinearLayout) findViewById(R.id.media_detail_tablet_header_title_container);
		mlp = (ViewGroup.MarginLayoutParams) mTitleContainer.getLayoutParams();

		// After the activity is recreated the fragment is found again by its tag, so it is not
		// added a second time.
		mLeftFragment = (MediaDetailTabletFragment) getFragmentManager().findFragmentByTag("media_detail_left");
		if (mLeftFragment == null) {
			mLeftFragment = MediaDetailTabletFragment.createInstance(getIntent().getIntExtra("ch.yuu.tv.PLAYBACK", 0));

			// No transaction is started when the activity is already finishing.
			if(!this.isFinishing()){
				getFragmentManager().beginTransaction().
				add(R.id.details_fragment_container, mLeftFragment, "media_detail_left").commit();
			}
		}

		String eventId;
		String recordingId;
		// A parcelled Media's id wins over the plain id extra; both branches assume the intent
		// carries extras.
		if (getIntent().getExtras().containsKey("ch.yuu.tv.MEDIA")) {
			eventId = ((Media) getIntent().getExtras().getParcelable(
					"ch.yuu.tv.MEDIA")).id;
		} else {
			eventId = getIntent().getStringExtra("ch.yuu.tv.EXTRA_ID");
		}

		if (getIntent().getExtras().containsKey("ch.yuu.tv.EXTRA_RECORDING_ID")) {
			recordingId = getIntent().getStringExtra("ch.yuu.tv.EXTRA_RECORDING_ID");
		} else {
			recordingId = null;
		}
		
		mFragmentScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

			@Override
			public void onScrollChanged() {
				
				int scrollX = mFragmentScroll.getScrollX();
				
				// Until the right fragment has a view, the margins are left as they are.
				if (mRightFragment == null || mRightFragment.getView() == null) return;
				

				// The header slides left together with the content. With a left margin of 100 px
				// and scrollX 30, the margin becomes 70; once scrollX passes the menu width, it
				// stays at default_space.
				if (scrollX <= getResources().getDimensionPixelSize(R.dimen.media_detail_tablet_menu_container_width)) {
					mlp.setMargins(getResources().getDimensionPixelSize(R.dimen.media_detail_tablet_header_container_margin_left) - scrollX, 0, 0, 0);
				} else {
					mlp.setMargins(getResources().getDimensionPixelSize(R.dimen.default_space), 0, 0, 0);
				}
				
				mTitleContainer.setLayoutParams(mlp);
			}
		});

		mFragmentScroll.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Only finger-up and cancel trigger a snap; other events return false so the
				// scroll view keeps handling the drag.
				if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
					return false;
				}

				int scrollX = mFragmentScroll.getScrollX();
				int targetScrollX = 0;

				if (mRightFragment != null && mRightFragment.getView() != null) {

					int totalWidth = mRightFragment.getView().getMeasuredWidth();

					// Example: a measured width of 1000 and an end margin of 40 give totalWidth
					// 960 and width 480. scrollX 300 then snaps to the left page, and 500 snaps to
					// 960.
					totalWidth -= getResources().getDimensionPixelSize(R.dimen.media_detail_tablet_fragment_margin_end);

					int width = totalWidth / 2;

					// Snap to the left or right page depending on which half was reached
					if (scrollX < width) {
						targetScrollX = mFragmentScroll.getLeft();
						setCurrentPosition(0);
					} else {
						targetScrollX = width * 2;
						setCurrentPosition(1);
					}

					ObjectAnimator
					.ofInt(mFragmentScroll, "scrollX", targetScrollX)
					.setDuration(SCROLL_DURATION).start();
				}

				// Up and cancel events are consumed even when the right fragment has no view yet
				// and no snap runs.
				return true;
			}
		});

		// Final copies, so the anonymous response listener below can read them.
		final String finalEventId = eventId; 
		final String finalRecordingId = recordingId; 

		EventRequest eventRequest = new EventRequest(eventId, AuthManager.getInstance().getProfileContext(), 
				new Response.Listener<Media>() {

			@Override
			public void onResponse(Media event) {
				mMedia = event;

				mLeftFragment.updateMedia(mMedia);
				// An existing right fragment is reused by tag. commitAllowingStateLoss keeps the
				// commit from throwing if the response arrives after the state was saved.
				mRightFragment = (TitleRecommendationsFragment) getFragmentManager().findFragmentByTag("media_detail_right");
				if (mRightFragment == null) {
					mRightFragment = TitleRecommendationsFragment.createInstance(event);
					getFragmentManager().beginTransaction().add(R.id.details_fragment_container, mRightFragment, "media_detail_right").commitAllowingStateLoss();
				}
				// The listener is set on every response, including on a reused fragment.
				mRightFragment.setOnArrowClickListener(new TitleRecommendationsFragment.OnArrowClickListener() {

					@Override
					public void onArrowClick() {
						int targetScrollX;
						if (mCurrentPosition == 0) {
							// Same right-page target as the touch snap: measured width minus the
							// end margin.
							targetScrollX = mRightFragment.getView().getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.media_detail_tablet_fragment_margin_end);
							setCurrentPosition(1);
						} else {
							targetScrollX = mFragmentScroll.getLeft();
							setCurrentPosition(0);
						}

						ObjectAnimator
						.ofInt(mFragmentScroll, "scrollX", targetScrollX)
						.setDuration(SCROLL_DURATION).start();
					}
				});

				// A passed recording id is loaded through its child recordings; otherwise
				// recordings are looked up by event id.
				if (finalRecordingId != null) {
					loadTimeBasedRecording(finalRecordingId);
				} else {
					loadRecordingForEvent(finalEventId);
				}
			}
		}, new ErrorListener(this, new DialogInterface.OnClickListener() {

			// If the event fails to load, clicking the error dialog closes the activity.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MediaDetailTabletActivity.this.finish();
			}}));


		// Requests are tagged with TAG so onDestroy can cancel them.
		Traxis.add(eventRequest, TAG);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mFragmentScroll != null) {
			// Each resume returns to the left page and resets the position to match.
			mFragmentScroll.scrollTo(mFragmentScroll.getLeft(), 0);
			setCurrentPosition(0);
		}
	}

	private void loadTimeBasedRecording(String id) {

		ChildRecordingsRequest.Builder builder =
				new ChildRecordingsRequest.Builder(id, AuthManager.getInstance().getProfileContext());

		builder.listener(new Response.Listener<Recording>() {

			@Override
			public void onResponse(Recording response) {
				// The single recording is wrapped in a Group so the shared listener can handle
				// both lookup paths.
				mRecordingGroupResponseListener.onResponse(new Recording.Group(response, null));
			}
		});

		Traxis.add(builder.build(), TAG);
	}

	private void loadRecordingForEvent(String eventId) {

		RecordingsByEvent recordingsByEventRequest = new RecordingsByEvent(
				eventId, AuthManager.getInstance().getProfileContext(), mRecordingGroupResponseListener,
				new ErrorListener(this));
		Traxis.add(recordingsByEventRequest, TAG);
	}

	@Override
	public void onBackPressed() {
		finish();
		// Back uses the same slide-out transition as the home button.
		overridePendingTransition(R.anim.left_slide_out,R.anim.left_slide_in);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.left_slide_out, R.anim.left_slide_in);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private MediaDetailMenuFragment getMediaDetailMenu() {
		return mLeftFragment.getMediaDetailMenu();
	}
	
	
	public void updateRecordingGroup(Recording.Group recordingGroup) {
		mLeftFragment.updateRecording(recordingGroup);
	}
	
	/**
	 * Shared result handler for both recording lookups: it updates the menu obtained through the
	 * left fragment, then the left fragment itself.
	 */
	private final Response.Listener<Recording.Group> mRecordingGroupResponseListener =
			new Response.Listener<Recording.Group>() {

		@Override
		public void onResponse(Recording.Group response) {
			getMediaDetailMenu().updateRecording(response);
			mLeftFragment.updateRecording(response);
		}
	};

	@Override
	protected void onStop() {
		super.onStop();

		Fragment recordingFragment = getFragmentManager().findFragmentByTag("recording_dialog_fragment");
		if(recordingFragment != null) {
			getFragmentManager().beginTransaction().hide(recordingFragment);
		}
	}

	@Override
	protected void onDestroy() {
		// Pending requests are cancelled before the activity is torn down.
		Traxis.cancelAll(TAG);
		super.onDestroy();
	}
	
	/**
	 * Public, and also called from the touch, arrow and resume paths to keep the position in step
	 * with the scroll.
	 */
	public void setCurrentPosition(int currentPosition) {
		mCurrentPosition = currentPosition;
	}
}
