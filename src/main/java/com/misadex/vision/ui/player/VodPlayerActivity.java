/*
 * Plays VOD, kids SVOD and preview or trailer content in the shared player activity. The static
 * factories put the title id, content id, type, name, mode and optional pull position and play
 * rate into the launch intent, and onCreate reads them back and wires close, bookmark and
 * long-pause listeners on the player wrapper. On resume it fetches title metadata, registers the
 * device and then requests an in-home stream, picking a start position from the saved position,
 * the pulled position or the bookmark. mSavedPosition is shared by the bookmark listener,
 * saveResumeOffset and the instance state, and a positive value always wins when a stream is set.
 * Every network request is tagged with TAG so that onPause can cancel it.
 */
package com.misadex.vision.ui.player;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Stream;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.inhome.InHomeStreamFactory;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.BookmarkRequest;
import com.misadex.vision.traxis.requests.TitleRequest;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.ContinueWatchingActivity;
import com.misadex.vision.ui.movies.MovieDetailActivity;

/**
 * Activity for VOD and SVOD content.
 */
public class VodPlayerActivity extends PlayerActivity {

    private static final String TAG = "VodPlayerActivity";

    /**
     * Intent and bundle keys; the mode key's string is "preview" but it carries one of the MODE_
     * ints.
     */
    private static final String ARG_SAVED_POSITION = "savedPosition";
    private static final String ARG_MODE = "preview";
    private static final String ARG_NAME = "name";

    private static final int MODE_DEFAULT = 0;
    /**
     * Preview mode disables bookmarking, finishes on completion instead of opening
     * continue-watching, and loads the stream without waiting for metadata.
     */
    private static final int MODE_PREVIEW = 10;

    /**
     * Stored under the "ch.yuu.tv.TYPE" extra; onCompleted only acts on TYPE_VOD, so SVOD playback
     * simply finishes.
     */
    private static final int TYPE_VOD = 0;
    private static final int TYPE_SVOD = 1;

    private String mTitleId;
    private String mContentId;
    private String mSeriesId;
    private String mName;
    private int mType;
    /**
     * Last position set by the bookmark listener or saveResumeOffset, kept across recreation; a
     * positive value overrides the pulled position, the bookmark prompt and the start offset.
     */
    private long mSavedPosition;
    private Media mMedia;

    private int mMode = MODE_DEFAULT;

    /**
     * Pull variant: having PULL_PLAYRATE present makes onCreate switch to pull mode, and a play
     * rate of 0 makes loadDataSource pause right after setting the stream.
     */
    public static Intent createIntent(Media item, String contentId, int playRate, long position) {
        Intent intent = createIntent(item, contentId);
        intent.putExtra("PULL_PLAYRATE", playRate);
        intent.putExtra("PULL_POSITION", position);
        return intent;
    }

    public static Intent createIntent(Media item, String contentId) {
        return createIntent(item, contentId, TYPE_VOD);
    }

    public static Intent createIntentForKidsSVod(Media item, String contentId) {
        return createIntent(item, contentId, TYPE_SVOD);
    }

    /**
     * If the content id equals the item's trailer id the intent gets preview mode automatically,
     * so playing a trailer through any createIntent overload never creates bookmarks.
     */
    private static Intent createIntent(Media item, String contentId, int type) {
        Intent intent = new Intent("ch.yuu.tv.PLAY_VOD");
        intent.putExtra("ch.yuu.tv.EXTRA_ID", item.id);
        intent.putExtra("ch.yuu.tv.EXTRA_CONTENT_ID", contentId);
        intent.putExtra("ch.yuu.tv.TYPE", type);
        intent.putExtra(ARG_NAME, item.name);
        if (item.trailer != null && item.trailer.id.equals(contentId)) {
            intent.putExtra(ARG_MODE, MODE_PREVIEW);
        }
        return intent;
    }

    /**
     * Rejects null media or media whose content is missing or not entitled with
     * IllegalArgumentException, then forces preview mode whether or not the content is a trailer.
     */
    public static Intent createPreviewIntent(Media item) {
        if (item == null || item.content == null || !item.content.entitled) {
            throw new IllegalArgumentException("expected preview Media with entitled content: " + item);
        }
        Intent intent = createIntent(item, item.content.id);
        intent.putExtra(ARG_MODE, MODE_PREVIEW);
        intent.putExtra(ARG_NAME, item.name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring the position lets the next loadDataData call resume where playback was before
        // the activity was recreated.
        if (savedInstanceState != null) {
            mSavedPosition = savedInstanceState.getLong(ARG_SAVED_POSITION);
        }

        mTitleId = getIntent().getStringExtra("ch.yuu.tv.EXTRA_ID");
        mContentId = getIntent().getStringExtra("ch.yuu.tv.EXTRA_CONTENT_ID");
        mName = getIntent().getStringExtra(ARG_NAME);
        mMode = getIntent().getIntExtra(ARG_MODE, MODE_DEFAULT);
        mType = getIntent().getIntExtra("ch.yuu.tv.TYPE", TYPE_VOD);
        if (getIntent().hasExtra("ch.yuu.tv.EXTRA_SERIES_ID")) {
            mSeriesId = getIntent().getStringExtra("ch.yuu.tv.EXTRA_SERIES_ID");
        }

        //Pull delegate
        mPullContent = getIntent().hasExtra("PULL_PLAYRATE");
        // Play rate 1 and position 0 are only defaults; they are read by loadDataSource only when
        // mPullContent is true.
        mPlayRate = getIntent().getIntExtra("PULL_PLAYRATE", 1);
        mPosition = getIntent().getLongExtra("PULL_POSITION", 0);

        mWrapper.setType(R.string.player_content_vod);
        mWrapper.setUseSourceDuration(true);
        mWrapper.setOnCloseListener(new PlayerWrapper.OnCloseListener() {
            @Override
            public void onClose(PlayerWrapper sender, long playbackTimeMs, boolean completed) {
                // A completed preview just closes, while a completed title goes through
                // onCompleted; an incomplete close keeps the activity alive after a screen lock, a
                // phone call or a held playback so onResume or playContent can continue it.
                if (completed) {
                    if (mMode == MODE_PREVIEW) {
                        finish();
                    } else {
                        onCompleted();
                    }
                }

                // Close activity unless playback was interrupted by a phone call,
                // or because the user toggled the screen.
                else if (!isAfterScreenLock() && !isAfterPhoneCall() && !isDuringPhoneCall() && !mPlaybackHeld) {
                    finish();
                }
            }
        });

        // Bookmarks are only written in default mode; the listener skips a null title id and
        // non-positive positions, and mirrors each stored position into mSavedPosition.
        if (mMode == MODE_DEFAULT) {
            mWrapper.setOnBookmarkListener(new PlayerWrapper.OnBookmarkListener() {
                @Override
                public void onCreateBookmark(PlayerWrapper sender, long positionMs) {
                    if (mTitleId != null && positionMs > 0) {
                        Log.d(TAG, ">>> Creating bookmark at " + positionMs);
                        BookmarkRequest.update(Traxis.getDefaultQueue(), mTitleId, positionMs);
                        mSavedPosition = positionMs;
                    }
                }
            });
        } else {
            mWrapper.setOnBookmarkListener(null);
        }

        // After a long pause the stream is requested again with the player's current position
        // passed as the saved position, so playback resumes there instead of at a bookmark or the
        // start.
        mWrapper.setOnResumePlaybackListener(new PlayerWrapper.OnResumePlaybackListener() {
            @Override
            public void onResumeAfterLongPause(PlayerWrapper wrapper) {
                loadDataSource(wrapper.getPlayer().getCurrentPosition());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading happens only when the player is neither playing nor paused and the resume is not
        // after a phone call or screen lock, so returning to the activity does not restart
        // playback already in progress.
        if (!isAfterPhoneCall() && !isAfterScreenLock() && !mWrapper.getPlayer().isPlaying() && !mWrapper.getPlayer().isPaused()) {
            if (mMode == MODE_PREVIEW) {
                loadDataForPreview();
            } else {
                loadData();
            }
        }
    }

    @Override
    protected void onPause() {
        // Cancels the metadata and stream requests added under TAG, so their callbacks do not
        // start playback while the activity is paused.
        Traxis.cancelAll(TAG);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(ARG_SAVED_POSITION, mSavedPosition);
    }

    /**
     * In preview the device registration and stream request start at once, in parallel with the
     * metadata request; no error listener is passed, so a metadata failure only leaves the display
     * without metadata.
     */
    private void loadDataForPreview() {
        registerAndLoadDataSource();
        Traxis.add(TitleRequest.getMetadata(mTitleId, AuthManager.getInstance().getProfileContext(),
                new Response.Listener<Media>() {
                    @Override
                    public void onResponse(Media response) {
                        setMedia(response);
                    }
                }, null), TAG);
    }

    /**
     * The stream is requested only after the metadata request ends, on success or failure, so
     * mMedia and its bookmark are set before loadDataSource chooses a start position.
     */
    private void loadData() {
        Traxis.add(TitleRequest.getMetadata(mTitleId, AuthManager.getInstance().getProfileContext(),
                new Response.Listener<Media>() {
                    @Override
                    public void onResponse(Media response) {
                        setMedia(response);
                        registerAndLoadDataSource();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Oh well, continue playback without metadata.
                        setMedia(null);
                        registerAndLoadDataSource();
                    }
                }), TAG);
    }

    /**
     * Stores the media for the bookmark decision and onCompleted; null is allowed and is passed to
     * the wrapper as metadata as well.
     */
    private void setMedia(Media media) {
        mMedia = media;
        if (mWrapper != null) {
            mWrapper.setMeta(mMedia);
        }
    }

    /**
     * A stream is only requested once the device is registered; a registration error ends the
     * activity.
     */
    private void registerAndLoadDataSource() {
        getRegistrator().register(new DeviceRegistrator.RegistrationListener() {
            @Override
            public void onDeviceRegistered() {
                loadDataSource(mSavedPosition);
            }

            @Override
            public void onDeviceRegistrationError() {
                Log.e(TAG, "oops failed to register device");
                finish();
            }
        });
    }

    /**
     * savedPosition is a parameter rather than mSavedPosition so the long-pause and playContent
     * paths can pass the current or start offset; mWrapper being null skips playback but still
     * clears mPlayerResumeOffsetSaved.
     */
    private void loadDataSource(final long savedPosition) {
        Traxis.add(InHomeStreamFactory.forContent(mContentId, mName,
                new Response.Listener<Stream>() {
                    @Override
                    public void onResponse(Stream stream) {
                        if (mWrapper != null) {
                            // Start position precedence: saved position, then pulled position,
                            // then bookmark prompt, then the beginning (or the start offset after
                            // a phone call).
                            if (mPullContent) {
                                // In pull mode a positive saved position still beats the pulled
                                // mPosition; the bookmark prompt is never shown.
                                mWrapper.setStream(stream, savedPosition > 0 ? savedPosition : mPosition);
                                // pause if play rate is zero
                                if  (mPlayRate == 0)
                                    mWrapper.pause();
                            } else {
                                if (savedPosition > 0) {
                                    // Resuming VOD
                                    mWrapper.setStream(stream, savedPosition);
                                } else if (mMedia != null && mMedia.bookmark > 0) {
                                    // The bookmark is divided by 1000 with integer division before
                                    // being compared with duration; with duration 0 the fraction
                                    // stays 0 and only the 120 check decides.
                                    double completed = 0.0;
                                    if (mMedia.duration > 0) {
                                        completed = ((double)(mMedia.bookmark / 1000)) / mMedia.duration;
                                    }
                                    // Example: bookmark 600000 and duration 3000 give 600/3000 =
                                    // 0.2 and 600 > 120, so the user is asked; bookmark 2900000
                                    // gives about 0.967 and playback starts over, as does bookmark
                                    // 90000 because 90 is not above 120.
                                    if (completed < 0.95 && mMedia.bookmark / 1000 > 120) {
                                        // Bookmark is smaller than duration.
                                        // We have to ask if we should restart or continue.
                                        onAskForBookmark(stream, mMedia.bookmark);
                                    } else {
                                        // Playing VOD from beginning
                                        mWrapper.setStream(stream, isAfterPhoneCall() ?
                                            mWrapper.getStartOffset() : 0);
                                    }
                                } else {
                                    // Playing VOD from beginning
                                    mWrapper.setStream(stream, isAfterPhoneCall() ?
                                        mWrapper.getStartOffset() : 0);
                                }
                            }
                        }
                        // clear the flag so that the next time the app is
                        // resumed the offset will be saved.
                        mPlayerResumeOffsetSaved = false;
                    }
                }, this, TAG
        ), TAG);
    }

    /**
     * For TYPE_VOD continue-watching opens with mMedia, which is null if the metadata request
     * failed; other types only finish.
     */
    private void onCompleted() {
        Intent openHomeIntent = null;
        switch (mType) {
            case TYPE_VOD:
                openHomeIntent = ContinueWatchingActivity.createIntent(mMedia, 0);
                break;
        }
        if (openHomeIntent != null) {
            startActivity(openHomeIntent);
        }
        finish();
    }

    /**
     * Restart calls setStream without a position, while Continue and cancelling the dialog both
     * resume at the bookmark.
     */
    private void onAskForBookmark(final Stream stream, final long bookmark) {
        new AlertDialogBuilder<>(this)
                .setCancelable(true)
                .setTitle(R.string.prompt_start_from_beginning)
                .setNegativeButton(R.string.prompt_start_from_beginning_restart, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        mWrapper.setStream(stream);
                    }
                })
                .setPositiveButton(R.string.prompt_start_from_beginning_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        mWrapper.setStream(stream, bookmark);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        dialog.dismiss();
                        mWrapper.setStream(stream, bookmark);
                    }
                })
                .show();
    }

    @Override
    public void onShowInfo(PlayerWrapper sender) {
        // The stream is marked for dismissal on the next destroy whether or not a title id exists;
        // the wrapper is stopped and the detail screen opened only when there is a title id.
        mWrapper.getPlayer().setDismissStreamOnNextDestroy();
        if (mTitleId != null) {
            mWrapper.onStop();
            startActivity(MovieDetailActivity.createIntent(mTitleId));
        }
    }

    /**
     * The stream is requested again at the wrapper's start offset before the base class resumes
     * playback.
     */
    @Override
    protected void playContent() {
        long startOffset = mWrapper.getStartOffset();
        loadDataSource(startOffset);
        super.playContent();
    }

    @Override
    protected void saveResumeOffset() {
        // Records the position only once until loadDataSource clears the flag, and copies it into
        // mSavedPosition so it is saved in the instance state and beats the bookmark on the next
        // stream load.
        if (! mPlayerResumeOffsetSaved) {
            mPlayerResumeOffset = (long) mWrapper.getCurrentPosition();
            mPlayerResumeOffsetSaved = true;
            mSavedPosition = mPlayerResumeOffset;
        }
    }
}
