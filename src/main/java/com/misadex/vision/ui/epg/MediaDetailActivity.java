/*
 * Shows one EPG event in a detail fragment, with a right-hand drawer that holds a menu fragment.
 * onCreate reads either a parcelled Media or a bare id from the intent, shows the Media at once if
 * one came along, and queues an EventRequest tagged with the id. Its response fills both
 * fragments, unlocks the drawer and enables the menu action, then loads recording state: either
 * one child recording, when a recording id was passed, or the recordings for the event. Both
 * fragments are looked up in onCreate and used afterwards without null checks, so the layout must
 * contain them. Requests are cancelled by tag in onStop, and the event request is reissued in
 * onRestart if its answer never arrived.
 */
package com.misadex.vision.ui.epg;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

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
import com.misadex.vision.ui.style.Enabler;

public class MediaDetailActivity extends QLVActivity implements DrawerLayout.DrawerListener {

  private static final String TAG = "EPGMediaDetailActivity";
  @Nullable private MediaDetailFragment mDetailFragment;
  @Nullable private MediaDetailMenuFragment mMenuFragment;
  @Nullable private DrawerLayout mDrawerLayout;
  @Nullable private Media mMedia;
  /**
   * Starts as an empty group, so it is never null before a recording response replaces it.
   */
  @NonNull private Recording.Group mRecordingGroup = new Recording.Group(null, null);
  @Nullable private String mRecordingId;
  /**
   * Request tag, set in onCreate as TAG@id and shared by every request this activity queues, so
   * onStop can cancel them together.
   */
  @Nullable private String mTag;
  @Nullable private String mId;
  /**
   * Set once the event response arrives. It decides whether the menu action is enabled and whether
   * onRestart reissues the event request.
   */
  private boolean mHasLoaded;
  private final static int DRAWER_GRAVITY = Gravity.RIGHT;

  /**
   * Shared by onCreate and onRestart, so either request feeds the same update path. The media must
   * be stored before the recording loads below, because both recording callbacks read mMedia.
   */
  private final Response.Listener<Media> mEventResponseListener = new Response.Listener<Media>() {
    @Override public void onResponse(Media media) {
      mMedia = media;
      mDetailFragment.updateMedia(mMedia);
      mMenuFragment.update(mMedia);

      mDetailFragment.hideActivityIndicator();
      mHasLoaded = true;
      invalidateOptionsMenu();
      // The drawer stays locked closed until this point, so the menu cannot open over an empty
      // screen.
      mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

      // A recording id from the intent selects the single child recording; otherwise recordings
      // are looked up by the event's id.
      if (mRecordingId != null) {
        updateTimeBasedRecording();
      } else {
        updateRecording();
      }
    }
  };

  public static Intent createIntent(@NonNull String id) {
    return createIntent(id, 0);
  }

  /**
   * Id-only intent: the screen shows nothing of the event until the event request returns.
   */
  public static Intent createIntent(@NonNull String id, int playbackMode) {
    Intent intent = new Intent(getDeviceSpecificIntentId());
    intent.putExtra("ch.yuu.tv.EXTRA_ID", id);
    intent.putExtra("ch.yuu.tv.PLAYBACK", playbackMode);
    return intent;
  }

  public static Intent createIntent(@NonNull Media media) {
    return createIntent(media, 0, null);
  }

  public static Intent createIntent(@NonNull Media media, int playbackMode) {
    return createIntent(media, playbackMode, null);
  }

  /**
   * Passing the Media lets onCreate render it before the network reply arrives. The recording id
   * is added only when given, and onCreate tests for the key, so its absence means recordings are
   * looked up by event.
   */
  public static Intent createIntent(@NonNull Media media, int playbackMode, @Nullable String recordingId) {
    Intent intent = new Intent(getDeviceSpecificIntentId());
    intent.putExtra("ch.yuu.tv.MEDIA", media);
    intent.putExtra("ch.yuu.tv.PLAYBACK", playbackMode);
    if (recordingId != null) {
      intent.putExtra("ch.yuu.tv.EXTRA_RECORDING_ID", recordingId);
    }
    return intent;
  }

  @SuppressWarnings("SameReturnValue")
  @NonNull
  private static String getDeviceSpecificIntentId() {
    // Large devices get their own action string, and the intent is resolved by whichever string is
    // returned.
    if (AuthManager.getDevice().isLarge()) {
      return "ch.yuu.tv.epg.media.detail.tablet.VIEW";
    }

    return "ch.yuu.tv.epg.media.detail.VIEW";
  }

  /**
   * Load recording info for time based recording and replace old recordingGroup
   */
  private void updateTimeBasedRecording() {
    ChildRecordingsRequest.Builder childRecordingsRequestBuilder = new ChildRecordingsRequest.Builder(mRecordingId, AuthManager.getInstance().getProfileContext());
    childRecordingsRequestBuilder.listener(new Response.Listener<Recording>() {
      @Override
      public void onResponse(Recording timeBasedRecording) {
        // Replaces the whole group with one that holds only the child recording, so any earlier
        // event recording is dropped.
        mRecordingGroup = new Recording.Group(timeBasedRecording, null);
        mMenuFragment.updateRecording(mRecordingGroup);
        mDetailFragment.updateRecording(mMedia, mRecordingGroup, false);
      }
    });

    Traxis.add(childRecordingsRequestBuilder.build(), mTag);
  }

  private void updateRecording() {
    RecordingsByEvent request =
      new RecordingsByEvent(mMedia.id,
              AuthManager.getInstance().getProfileContext(),
              new Response.Listener<Recording.Group>() {
                @Override
                public void onResponse(Recording.Group recordingGroup) {
                  // The group is pushed to both fragments, and then updateMedia runs again so the
                  // media-derived views are redrawn after the recording state changes.
                  mRecordingGroup = recordingGroup;
                  mMenuFragment.updateRecording(mRecordingGroup);
                  mDetailFragment.updateRecording(mMedia, mRecordingGroup, false);
                  mDetailFragment.updateMedia(mMedia);
                }
              },
              new ErrorListener(this)
      );

    Traxis.add(request, mTag);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.epg_media_detail_activity);
    if (getActionBar() != null) {
      getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
    mDrawerLayout.setScrimColor(Color.TRANSPARENT);
    mDrawerLayout.setDrawerListener(this);
    // Locked closed until the event loads; the response listener unlocks it.
    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    mDetailFragment =
      (MediaDetailFragment)getFragmentManager().findFragmentById(R.id.media_detail_fragment);
    mMenuFragment =
      (MediaDetailMenuFragment)getFragmentManager().findFragmentById(R.id.right_drawer);

    mDetailFragment.setPlaybackMode(getIntent().getIntExtra("ch.yuu.tv.PLAYBACK", 0));

    // Stays empty only if the intent holds neither a usable Media nor an id. getExtras() is
    // dereferenced directly, so the intent must carry extras.
    @NonNull String id = "";
    if (getIntent().getExtras().containsKey("ch.yuu.tv.MEDIA")) {
      Media media = getIntent().getExtras().getParcelable("ch.yuu.tv.MEDIA");
      // A MEDIA key with a null value falls back to EXTRA_ID when that extra is present.
      if (media != null) {
        id = media.id;
        mDetailFragment.updateMedia(media);
      } else if (getIntent().hasExtra("ch.yuu.tv.EXTRA_ID")) {
        id = getIntent().getStringExtra("ch.yuu.tv.EXTRA_ID");
      }
    } else {
      id = getIntent().getStringExtra("ch.yuu.tv.EXTRA_ID");
    }

    // Example: id abc gives the tag EPGMediaDetailActivity@abc.
    mTag = TAG + "@" + id;
    mId = id;
    if (getIntent().getExtras().containsKey("ch.yuu.tv.EXTRA_RECORDING_ID")) {
      mRecordingId = getIntent().getStringExtra("ch.yuu.tv.EXTRA_RECORDING_ID");
    } else {
      mRecordingId = null;
    }

    EventRequest request = new EventRequest(id,
      AuthManager.getInstance().getProfileContext(),
      mEventResponseListener,
      new ErrorListener(this)
    );

    mMenuFragment.setPlaybackMode(getIntent().getIntExtra("ch.yuu.tv.PLAYBACK", 0));
    // Registers the detail fragment as the menu's recording listener, so the menu fragment can
    // report recording changes to it through updateRecording.
    mMenuFragment.setRecordingListener(mDetailFragment);
    mDetailFragment.showActivityIndicator();
    Traxis.add(request, mTag);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Requests cancelled in onStop are issued again if the event had not loaded yet.
    if (!mHasLoaded) {
      mDetailFragment.showActivityIndicator();
      Traxis.add(new EventRequest(mId,
        AuthManager.getInstance().getProfileContext(),
        mEventResponseListener,
        new ErrorListener(this)
      ), mTag);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    mDetailFragment.hideActivityIndicator();
    // Cancels every request queued under mTag, including an event request that has not answered
    // yet. mHasLoaded then stays false, which is what onRestart checks.
    Traxis.cancelAll(mTag);

    Fragment dialog =
      getFragmentManager().findFragmentByTag("recording_dialog_fragment");
    if (dialog != null) {
      getFragmentManager().beginTransaction().hide(dialog);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.default_actions, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;

      case R.id.action_menu:
        toggleDrawer();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Enabled only after the event has loaded; invalidateOptionsMenu in the response listener runs
    // this again.
    Enabler.toggleView(menu.findItem(R.id.action_menu), mHasLoaded);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDrawerSlide(View drawerView, float slideOffset) {
    // Slides the detail view left by the drawer's visible share. For example, a 300 px menu at
    // offset 0.5 moves it to -150 px, and a fully open drawer moves it to -300 px.
    float transitionX = -mMenuFragment.getView().getWidth() * slideOffset;
    mDetailFragment.getView().setTranslationX(transitionX);
    setOptionsMenuIconAlphaBySlideOffset(slideOffset);
  }

  @Override
  public void onDrawerOpened(View drawerView) {
    setOptionsMenuIconSelected(true);
  }

  @Override
  public void onDrawerClosed(View drawerView) {
    setOptionsMenuIconSelected(false);
  }

  @Override
  public void onDrawerStateChanged(int newState) {
  }

  /**
   * Called by the detail fragment's button when the button is not a play action; forwards to the
   * menu fragment.
   */
  public void toggleRecording() {
    mMenuFragment.toggleRecording();
  }

  private void toggleDrawer() {
    // Opens or closes the right-edge drawer, matching DRAWER_GRAVITY.
    if (mDrawerLayout.isDrawerOpen(DRAWER_GRAVITY)) {
      mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
    } else {
      mDrawerLayout.openDrawer(DRAWER_GRAVITY);
    }
  }
}
