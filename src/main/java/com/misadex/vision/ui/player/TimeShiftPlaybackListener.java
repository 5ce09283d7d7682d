/*
 * Bridges a channel player's controls to time-shift (TSTV) and live playback. It decides whether
 * to seek inside the loaded playlist or request a new stream, and turns player positions into
 * seek-bar progress for the current programme. User actions such as seek, pause, stop and
 * jump-to-live, along with the periodic onTick, are converted into absolute wall-clock times by
 * the TraxisClock. seekTo or loadStream then turns those times into either a direct player seek, a
 * rolling-buffer or channel playlist request, or a pending in-home stream load. loadMeta keeps
 * mMedia in step with the playback time through two chained requests, and setPlaybackMode keeps
 * the wrapper's controls consistent with the live or TSTV mode.
 */
package com.misadex.vision.ui.player;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.util.Log;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MySportsChannel;
import ch.brironex.tv.data.traxis.model.MySportsSubscription;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.traxis.model.Stream;
import ch.brironex.tv.data.utils.TraxisClock;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Preconditions;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.dal.provider.DataProviderFactory;
import com.misadex.vision.dal.provider.MySportsDataProvider;
import com.misadex.vision.inhome.InHomeStreamFactory;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ChannelWithEventsRequest;
import com.misadex.vision.traxis.requests.EventRequest;
import com.misadex.vision.traxis.requests.PlaylistRequest;
import com.misadex.vision.traxis.requests.TraxisRequest;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.traxis.rules.RecordRules;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.PlayerSeekBar;
import com.misadex.vision.ui.recordings.SeriesRecordingDialogBuilder;
import com.misadex.vision.ui.recordings.SingleRecordingDialogFragment;
import com.misadex.vision.ui.settings.ProfilePreferences;
import com.misadex.vision.ui.tv.WatchTVFragment;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class TimeShiftPlaybackListener
        implements PlayerWrapper.OnPlaybackListener,
        PlayerWrapper.OnRecordListener,
        PlayerWrapper.OnResumePlaybackListener
{

    // ========================================================================
    // Constants
    // ========================================================================

    private static final DateTimeFormatter DATE_TIME_FORMATTER = ISODateTimeFormat.basicDateTime();

    /**
     * Tolerance in milliseconds for treating a time or player position as live: loadStream asks
     * for the live stream when the target is within 5000 ms of now, and isPlayerPositionTSTV only
     * reports TSTV once the position is more than 5000 ms behind the live edge.
     */
    public static final int PLAYER_POSITION_LIVE_THRESHOLD = 5000;

    /**
     * The two modes are stored in mPlaybackMode; only setPlaybackMode changes them, and it also
     * toggles the forward and stop controls.
     */
    private static final int PLAYBACK_MODE_LIVE = 0;
    private static final int PLAYBACK_MODE_TSTV = 1;

    // ========================================================================
    // Interfaces
    // ========================================================================

    public interface OnMediaEndListener {
        void onMediaEnded();
    }

    // ========================================================================
    // Field Members
    // ========================================================================

    private final String mTag;

    /**
     * Lets onMediaEnded fire only once per programme; checkMediaEnd clears it and setMedia sets it
     * again when new metadata arrives.
     */
    private boolean mMediaEndCheckEnabled = true;
    private OnMediaEndListener mMediaEndListener;
    private WatchTVFragment.OnStreamStartListener mOnStreamStartListener;
    
    private Activity mContext;
    private Media mMedia;
    private Channel mChannel;
    /**
     * Absolute wall-clock time of the current playback point, recomputed on each onTick as
     * programme start plus seek-bar progress; onResumeAfterLongPause reloads the stream at this
     * time.
     */
    private long mCurrentPlaybackTime;
    /**
     * Start time of the last accepted stream request, already clamped to the start of the rolling
     * buffer; the playlist callbacks pass it to loadMeta.
     */
    private long mTime;

    private Response.ErrorListener mErrorListener;

    /**
     * Starts at -1, which matches neither mode, so the first setPlaybackMode call always applies
     * its control settings.
     */
    private int mPlaybackMode = -1;
    //We can't use current positon of the player because it's changing when we have a paused playback.
    // So: PausedAtPosition is captured onPause and onResumePlayback we are using latest captured value instead of player position
    private long mPausedAtPosition = Long.MAX_VALUE;
    /**
     * Clock time at which mPausedAtPosition was last captured or changed; onSeekBackward subtracts
     * 60000 ms from it when paused on a linear stream.
     */
    private long mPausedAtTime = -1;

    // ========================================================================
    // Constructor(s)
    // ========================================================================

    public TimeShiftPlaybackListener(Activity context, Channel channel, String tag) {
        // The tag names the request queue groups used for cancelling, and the channel is
        // dereferenced by loadStream and loadMeta, so both must be non-null from the start.
        Preconditions.checkNotNull(tag);
        Preconditions.checkNotNull(channel);
        mTag = tag;
        mChannel = channel;
        mContext = context;
    }

    // ========================================================================
    // Public Methods
    // ========================================================================

    public void load(PlayerWrapper wrapper, long time) {
        // A time of zero or less is replaced by the current clock time inside loadStream.
        loadStream(wrapper, time);
    }

    public void setErrorListener(Response.ErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    public void setMediaEndListener(OnMediaEndListener mediaEndListener) {
        mMediaEndListener = mediaEndListener;
    }

    public void setOnStreamStartListener(WatchTVFragment.OnStreamStartListener mOnStreamStartListener) {
        this.mOnStreamStartListener = mOnStreamStartListener;
    }

    public void setChannel(Channel channel) {
        this.mChannel = channel;
    }

    /**
     * Stopping leaves time-shift: the mode is set to live first, and then the stream is reloaded
     * at the current clock time.
     */
    @Override
    public void onStop(final PlayerWrapper wrapper) {
        setPlaybackMode(wrapper, PLAYBACK_MODE_LIVE);
        loadStream(wrapper, TraxisClock.getInstance().getMillis());
    }

    @Override
    public void onSeekForward(final PlayerWrapper wrapper) {
        // If a 60-second jump would reach the end of the seekable range, playback goes to live
        // instead; for example, with position -30000 and max 0, -30000 + 60000 = 30000 > 0, so
        // onJumpToLive runs.
        if (wrapper.getPlayer().getCurrentPosition() + 60000 > wrapper.getPlayer().getMaxPosition()) {
            onJumpToLive(wrapper);
        } else {
            // For a timestamped playlist the target is turned into an absolute time: with min
            // -600000 and current -300000, delta = 300000 + 60000 = 360000, so seekTo receives
            // startTime + 360000 ms.
            if (wrapper.getStream().startTime != null) {
                long delta = (wrapper.getPlayer().getCurrentPosition() - wrapper.getPlayer().getMinPosition()) + 60000;
                seekTo(wrapper, wrapper.getStream().startTime.getMillis() + delta);
            } else {
                // A linear stream without a start time is seeked directly in player coordinates,
                // capped at the max position, and switches back to live mode once it is near the
                // live edge while playing.
                final long position = wrapper.getPlayer().getCurrentPosition() + 60000;
                wrapper.getPlayer().seekTo(Math.min(wrapper.getPlayer().getMaxPosition(), position));
                if (!isPlayerPositionTSTV(wrapper) && wrapper.getPlayer().isPlaying()) {
                    setPlaybackMode(wrapper, PLAYBACK_MODE_LIVE);
                }
            }
        }
    }

    @Override
    public void onSeekBackward(final PlayerWrapper wrapper) {
        // Stepping back always enters TSTV mode before the target is computed, so the controls
        // allow forward and stop even if seekTo then reloads the stream.
        setPlaybackMode(wrapper, PLAYBACK_MODE_TSTV);
        if (wrapper.getStream().startTime != null) {
            long delta = (wrapper.getPlayer().getCurrentPosition() - wrapper.getPlayer().getMinPosition()) - 60000;
            seekTo(wrapper, wrapper.getStream().startTime.getMillis() + delta);
        } else if (wrapper.getPlayer().isPaused()) {
            // While paused on a linear stream, the player position keeps moving, so the captured
            // pause time is used as the reference instead.
            long newPosition = mPausedAtTime - 60000;
            Log.d("TimeShiftListener", String.format("seek back to %d", newPosition));
            seekTo(wrapper, newPosition);
        } else {
            // The linear player position is negative behind live, so now + position - 60000 gives
            // the absolute time one minute earlier than what is on screen.
            seekTo(wrapper, TraxisClock.getInstance().getMillis() + wrapper.getPlayer().getCurrentPosition() - 60000);
        }
    }

    @Override
    public void onReplay(PlayerWrapper wrapper) {
        if (mMedia != null) {
            // Restarts the current programme from its start time, which seekTo may raise to the
            // earliest catch-up time; forward is enabled because the target lies in the past.
            seekTo(wrapper, mMedia.startsAt.getMillis());
            wrapper.setForwardEnabled(true);
        }
    }

    @Override
    public void onCompletion(PlayerWrapper wrapper) {
        if (mMedia != null) {
            // When playback reaches the end, the stream reloads one second after the programme
            // end, so loadMeta resolves the following programme.
            loadStream(wrapper, mMedia.endsAt.getMillis() + 1000);
        }
    }

    @Override
    public void onSeek(PlayerWrapper wrapper, PlayerSeekBar seekBar, long mills) {
        if (mMedia != null) {
            // Seek-bar milliseconds are relative to the programme start; a target at or beyond the
            // current clock time cannot be time-shifted and becomes a jump to live.
            if (mMedia.startsAt.getMillis() + mills >= TraxisClock.getInstance().getMillis()) {
                onJumpToLive(wrapper);
            } else {
                seekTo(wrapper, mMedia.startsAt.getMillis() + mills);
            }
        }
    }

    @Override
    public void onJumpToLive(PlayerWrapper wrapper) {
        // Does nothing when already live; otherwise it forces a channel playlist load (forceHLS)
        // and moves the player to its max position.
        if (mPlaybackMode != PLAYBACK_MODE_LIVE) {
            loadStream(wrapper, 0, true);
            wrapper.getPlayer().seekTo(wrapper.getPlayer().getMaxPosition());
            setPlaybackMode(wrapper, PLAYBACK_MODE_LIVE);
        }
    }

    @Override
    public void onTick(final PlayerWrapper wrapper, final PlayerSeekBar seekBar) {
        // Every progress calculation below needs both the programme window and a loaded stream, so
        // the tick is skipped until both exist.
        if (mMedia != null && wrapper.getStream() != null) {

            if (wrapper.getStream().startTime != null) {
                // The offset converts playlist progress into programme progress; for example, if
                // the stream starts 900000 ms before the programme and progress is 1200000, the
                // offset is 1200000 - 900000 = 300000, clamped to 0 before the programme begins.
                long playbackOffset = Math.max(0, wrapper.getPlayerProgress() - (mMedia.startsAt.getMillis() - wrapper.getStream().startTime.getMillis()));
                if (mMedia.isNow()) {
                    // current show
                    long maxProgress = Math.min(mMedia.endsAt.getMillis() - mMedia.startsAt.getMillis(), TraxisClock.getInstance().getMillis() - mMedia.startsAt.getMillis());
                    // For a programme still on air, the bar's maximum is the part already aired,
                    // so the secondary progress marks how far the user could seek forward.
                    if (mPlaybackMode == PLAYBACK_MODE_LIVE) {
                        seekBar.setProgress(maxProgress, maxProgress);
                    } else if (playbackOffset <= 0 && wrapper.isPlaying()) {
                        //case: during scrubbing, just secondary progress should be set
                        seekBar.setSecondaryProgress(maxProgress);
                    } else {
                        seekBar.setProgress(Math.min(maxProgress, playbackOffset), maxProgress);
                    }
                    Log.d("TimeShiftListener", String.format("LIVE TSTV progress=%d", playbackOffset));
                } else {
                    // any past show
                    Log.d("TimeShiftListener", String.format("PAST TSTV progress=%d", playbackOffset));
                    // A past programme has fully aired, so only the primary progress is set.
                    seekBar.setProgress(playbackOffset);
                }
            } else {
                // On a linear stream the player position is relative to the live edge and drifts
                // during a pause, so progress is computed from the captured pause time and
                // position instead.
                if (wrapper.getPlayer().isPaused()) {
                    long pausedAtPosition = wrapper.getPlayer().getCurrentPosition();
                    Log.d("TimeShiftListener", String.format("Paused playerPosition=%d", pausedAtPosition));

                    // A changed position while paused means the user moved, so the capture point
                    // is refreshed; otherwise the values from onDidPausePlayback are kept.
                    if (mPausedAtPosition != pausedAtPosition) {
                        // next movement => update positions
                        mPausedAtTime = TraxisClock.getInstance().getMillis();
                        mPausedAtPosition = pausedAtPosition;
                        Log.d("TimeShiftListener", String.format("change: pausedAtPosition=%d, pausedAtTime=%d", mPausedAtPosition, mPausedAtTime));
                    } // else: not moved since pause => go on


                    long duration = mMedia.endsAt.getMillis() - mMedia.startsAt.getMillis();
                    long durationBasedOnCurrentTime = Math.min(duration, TraxisClock.getInstance().getMillis() - mMedia.startsAt.getMillis());

                    long diffSincePause = mPausedAtTime - mMedia.startsAt.getMillis();
                    long pausedAtPositionBasedOnMediaEvent = Math.min(duration, diffSincePause);
                    // Progress equals time from programme start to pause plus the (negative)
                    // position at that moment; for example, 600000 ms after start and position
                    // -60000 gives 540000, clamped below by zero.
                    long positionBasedOnLastMovement = mPausedAtPosition + pausedAtPositionBasedOnMediaEvent;

                    long progress = Math.max(0, positionBasedOnLastMovement);

                    seekBar.setProgress(progress, durationBasedOnCurrentTime);

                    Log.d("TimeShiftListener", String.format("Paused LiveTV progress=%d", progress));
                } else {
                    long systemTime = TraxisClock.getInstance().getMillis();
                    // For live linear playback, progress is elapsed air time adjusted by the
                    // negative player position; for example, elapsed 900000 and position -120000
                    // gives 780000 shown out of 900000.
                    long progress = systemTime - mMedia.startsAt.getMillis();
                    long playerPosition = wrapper.getPlayer().getCurrentPosition();
                    long performanceProgress = Math.max(0, progress + playerPosition);

                    seekBar.setProgress(Math.min(progress, performanceProgress), progress);
                    Log.d("TimeShiftListener", String.format("LiveTV system(Traxis)=%d media=%d progress=%d  wrapper=%d", TraxisClock.getInstance().getMillis(), mMedia.startsAt.getMillis(), performanceProgress, playerPosition));
                }

            }

            // The absolute playback time is recovered from the seek bar, so whatever branch set
            // the progress also determines the time used for metadata and resume.
            mCurrentPlaybackTime = mMedia.startsAt.getMillis() + seekBar.getProgress();

            // When playback has moved less than 3000 ms past the programme end while streaming
            // normally, the next programme's metadata is requested; the narrow window stops
            // repeated requests on every later tick.
            if (seekBar.getProgress() > 0 && !wrapper.isStreamFinishing() && !wrapper.isStreamLoading() && wrapper.isPlaying() && mMedia.endsAt.isBefore(mCurrentPlaybackTime) && mMedia.endsAt.isAfter(mCurrentPlaybackTime - 3000)) {
                loadMeta(wrapper, mCurrentPlaybackTime);
            }

            checkMediaEnd(wrapper);
        }
    }

    @Override
    public void onRecord(final PlayerWrapper wrapper) {
        // If the programme allows series recording, the player controls are hidden and a dialog
        // asks for series or single episode; otherwise a single event recording starts directly
        // when allowed, and nothing happens if neither rule allows it.
        if (RecordRules.allowSeriesRecording(mMedia)) {
            Log.d(mTag, "RECORD AS SERIES");
            wrapper.setControlsVisibility(false);
            new SeriesRecordingDialogBuilder(mContext, R.style.AlertDialogPlayerTheme)
                    .setImmersive(true)
                    .setCloseButtonEnabled(true)
                    .setTitle(mContext.getString(R.string.title_series_recording_dialog))
                    .setMedia(mMedia)
                    .setPositiveButton(R.string.action_record_series, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            recordSeries(wrapper);
                        }
                    })
                    .setNegativeButton(R.string.action_record_episode_only, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            recordEvent(wrapper);
                        }
                    }).show();
        } else if (RecordRules.allowEventRecording(mMedia)) {
            recordEvent(wrapper);
        }
    }

    /**
     * Returns the programme duration and start for a debug overlay, or an empty string when no
     * programme is known.
     */
    @Override
    public String onDebug() {
        if (mMedia != null) {
            return "Dur: " + mMedia.duration + "\nFrom: " + mMedia.startsAt;
        }
        return "";
    }

    @Override
    public void onDidPausePlayback(PlayerWrapper wrapper) {
        // Pausing counts as time-shift because the viewer falls behind live; the position and
        // clock time are captured for the paused progress maths in onTick and onSeekBackward.
        setPlaybackMode(wrapper, PLAYBACK_MODE_TSTV);
        mPausedAtPosition = wrapper.getPlayer().getCurrentPosition();
        mPausedAtTime = TraxisClock.getInstance().getMillis();
        Log.d("TimeShiftListener", String.format("onDidPausePlayback pausedAtPosition=%d, pausedAtTime=%d", mPausedAtPosition, mPausedAtTime));
    }

    @Override
    public void onResumeAfterLongPause(PlayerWrapper wrapper) {
        // After a long pause the old session is not reused, and the stream is requested again at
        // the last time computed by onTick.
        loadStream(wrapper, mCurrentPlaybackTime);
    }

    // ========================================================================
    // Helpers Methods
    // ========================================================================

    private void seekTo(final PlayerWrapper wrapper, long time) {
        if (mMedia != null && mMedia.channel != null) {
            // Targets are raised to the oldest time the channel's rolling buffer still holds, plus
            // the live threshold as a margin, so a seek never asks for content before the catch-up
            // window.
            long standardCatchup = TraxisClock.getInstance().getMillis() - LinearRules.getRealRollingBufferDuration(mMedia.channel) + PLAYER_POSITION_LIVE_THRESHOLD;
            time = Math.max(time, standardCatchup);
        }
        // With no stream, or with a linear stream that has no start time, the player cannot seek
        // to an absolute time, so a new stream is loaded for it.
        if (wrapper.getStream() == null) {
            Log.d(mTag, String.format("TimeShiftPlaybackListener.seekTo(%d) => not yet loaded?", time));
            loadStream(wrapper, time);
        } else if (wrapper.getStream().startTime == null) {
            Log.d(mTag, String.format("TimeShiftPlaybackListener.seekTo(%d) => moving from linear to non-linear", time));
            loadStream(wrapper, time);
        } else {
            long playlistStartTime = wrapper.getStream().startTime.getMillis();
            // The playlist span is taken from whichever end of the player range is larger, because
            // the position range can run from a negative min up to zero or from zero up to a
            // positive max.
            long playlistDuration = Math.max(Math.abs(wrapper.getPlayer().getMinPosition()), wrapper.getPlayer().getMaxPosition());
            if (time >= playlistStartTime && time < playlistStartTime + playlistDuration) {
                // Direct seek example: startTime T, min -600000, and time T + 100000 give player
                // position -500000.
                long playerPosition = wrapper.getPlayer().getMinPosition() + (time - playlistStartTime);
                Log.d(mTag, String.format("TimeShiftPlaybackListener.seekTo(%d) => seeking directly to %d", time, playerPosition));
                wrapper.getPlayer().seekTo(playerPosition);
                // The mode only becomes TSTV when the target is more than the threshold behind
                // now; targets near live keep the current mode.
                if (time != 0 && time < TraxisClock.getInstance().getMillis() -  PLAYER_POSITION_LIVE_THRESHOLD) {
                    setPlaybackMode(wrapper, PLAYBACK_MODE_TSTV);
                }
                loadMeta(wrapper, time);
            } else {
                Log.d(mTag, String.format("TimeShiftPlaybackListener.seekTo(%d) => time is not within current playlist -> reloading",  time));
                loadStream(wrapper, time);
            }
        }
    } 

    /**
     * Loads metadata only when needed; the forced variant is used for live loads, where the
     * current programme must be refreshed.
     */
    private void loadMeta(final PlayerWrapper wrapper, final long mills) {
        loadMeta(wrapper, mills,false);
    }

    private void loadMeta(final PlayerWrapper wrapper, final long mills, boolean forceLoad) {
        final DateTime from = new DateTime(mills);
        // The request is skipped while mills falls strictly inside the known programme (start at
        // least 2 ms before and end after), which stops repeated ticks from refetching the same
        // programme.
        if (mMedia == null || !mMedia.startsAt.isBefore(mills - 1) || !mMedia.endsAt.isAfter(mills) || forceLoad) {
            // Future times are clamped to the clock time because only aired or airing events can
            // be resolved; the basic event found there is then refetched in full with the profile
            // context.
            TraxisRequest request = ChannelWithEventsRequest.createCurrentEventRequest(mChannel, from.compareTo(TraxisClock.getInstance().getDateTime()) <= 0 ? from : TraxisClock.getInstance().getDateTime(), new Response.Listener<Media>() {
                @Override
                public void onResponse(Media media) {
                    if (media != null) {
                        AuthContext<Profile> profileContext = AuthManager.getInstance().getProfileContext();
                        TraxisRequest request = new EventRequest(media.id, profileContext, new Response.Listener<Media>() {
                            @Override
                            public void onResponse(Media media) {
                                setMedia(media);
                                wrapper.showAvailableInfo(from);
                                wrapper.setMeta(media);
                                wrapper.setControlsVisibility(true);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                setMedia(null);
                                wrapper.setMeta((Media) null);
                            }
                        });
                        request.setPriority(Request.Priority.LOW);
                        // Each stage cancels its own tag group before queuing, so only the newest
                        // lookup can call setMedia and results arriving out of order cannot
                        // overwrite newer metadata.
                        Traxis.cancelAll(mTag + ".media.personalized");
                        Traxis.add(request, mTag + ".media.personalized");
                    } else {
                        // Any null result or error clears the programme, which turns off onTick
                        // progress and media-end checks until new metadata arrives.
                        setMedia(null);
                        wrapper.setMeta((Media) null);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    setMedia(null);
                    wrapper.setMeta((Media) null);
                }
            });
            request.setPriority(Request.Priority.LOW);
            Traxis.cancelAll(mTag + ".media");
            Traxis.add(request, mTag + ".media");
        }
    }

    public void loadStream(final PlayerWrapper wrapper, long timeIn) {
        loadStream(wrapper, timeIn, false);
    }
    /**
     * Decides between refusing, live, and rolling-buffer playback using the distance between the
     * requested time and now; a channel on the recording opt-in list may use a longer buffer, but
     * never one shorter than the default.
     */
    public void loadStream(final PlayerWrapper wrapper, long time,boolean forceHLS) {
        long now = TraxisClock.getInstance().getMillis();
        if (time <= 0) {
            time = now;
        }
        // default catch-up window when the channel has no longer rolling buffer
        long defaultRollingBuffer = 7197000L;
        long liveRollingBuffer = mChannel.isOnRecordingOptInList ? Math.max(mChannel.rollingBufferDuration, defaultRollingBuffer) : defaultRollingBuffer;
        long ringBufferStartTime = now - liveRollingBuffer;

        // The request is refused when the time is before the buffer start (only checked when a
        // context exists), or when the channel forbids past playback and the time is more than the
        // threshold in the past.
        if ((time < ringBufferStartTime && mContext != null) || (!LinearRules.allowPastPlayback(mChannel) && time + PLAYER_POSITION_LIVE_THRESHOLD < now)) {
            VolleyError volleyError = new VolleyError(mContext.getString(R.string.error_event_not_available));
            if (mErrorListener != null) {
                mErrorListener.onErrorResponse(volleyError);
            } else {
                new ErrorListener(mContext).onErrorResponse(volleyError);
            }
        } else {
            // Times slightly before the buffer start cannot reach here, but clamping keeps mTime
            // inside the window held by the buffer.
            mTime = Math.max(time, ringBufferStartTime);
            Log.d(mTag, String.format("loadStream(zero=%d, dT=%d)", mTime, now - mTime));

            ProfilePreferences.writeLastChannel(mContext, mChannel);

            // Within 5000 ms of now the live path is used; forceHLS instead requests the channel
            // playlist, which is what onJumpToLive relies on to get a seekable live stream.
            if (now - mTime <= PLAYER_POSITION_LIVE_THRESHOLD) {
                if(!forceHLS) {
                    Log.d(mTag, "Requesting live stream");

                    //TODO current workarround why do we need to check this at all???
                    if (wrapper.isPlaying()) {
                        setPlaybackMode(wrapper, PLAYBACK_MODE_LIVE);
                    } else {
                        setPlaybackMode(wrapper, PLAYBACK_MODE_TSTV);
                    }

                    //TODO Workaround???
                    if (!wrapper.isStreamLoading() && !wrapper.isStreamFinishing() && wrapper.getPendingSource() == null) {
                        loadMeta(wrapper, mTime, true);
                    }
                    // A new in-home stream is requested only when none is playing and none is
                    // pending, so repeated live loads reuse the current session.
                    if (wrapper.getCurrentStreamSourceId() == null && wrapper.getPendingSource() == null) {
                        wrapper.setPendingSource(mChannel);
                        loadPendingStream(wrapper);
                    }
                }else{
                    Log.d(mTag, "Requesting rolling buffer with start date " + DATE_TIME_FORMATTER.print(new DateTime(mTime)));
                    Traxis.add(PlaylistRequest.forChannel(mChannel,
                            new Response.Listener<Stream>() {
                                @Override
                                public void onResponse(Stream stream) {
                                    wrapper.setStream(stream);
                                    setPlaybackMode(wrapper, PLAYBACK_MODE_LIVE);
                                    loadMeta(wrapper, mTime);
                                }
                            },
                            mErrorListener), mTag);
                }
            } else {
                // Older times request a rolling-buffer playlist that starts at mTime; the callback
                // then switches to TSTV and loads the programme at that time.
                final DateTime startDate = new DateTime(mTime);
                Log.d(mTag, "Requesting rolling buffer with start date " + DATE_TIME_FORMATTER.print(startDate));
                Traxis.add(PlaylistRequest.forRollingBuffer(mChannel, startDate,
                        new Response.Listener<Stream>() {
                            @Override
                            public void onResponse(Stream stream) {
                                wrapper.setStream(stream);
                                setPlaybackMode(wrapper, PLAYBACK_MODE_TSTV);
                                loadMeta(wrapper, mTime);
                            }
                        },
                        mErrorListener), mTag);
            }
        }
    }

    /**
     * The requested channel is queued as pending first; an open stream's session is finished
     * before loading, and if a finish is already in progress, its callback will pick up the new
     * pending channel.
     */
    public void handleStream(final PlayerWrapper wrapper, final Channel channel) {
        final Stream stream = wrapper.getStream();
        wrapper.setPendingSource(channel);
        if (stream != null && !wrapper.isStreamFinishing()) {
            wrapper.setStreamFinishing(true);
            wrapper.finishSession(new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    // Both success and failure clear the stream and continue to the pending load,
                    // so a failed session close does not block the channel switch.
                    wrapper.setStream(null);
                    loadPendingStream(wrapper);
                    wrapper.setStreamFinishing(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    wrapper.setStream(null);
                    loadPendingStream(wrapper);
                    wrapper.setStreamFinishing(false);
                }
            }); 
        } else if (stream == null) {
            loadPendingStream(wrapper);
        }
    }

    private void loadPendingStream(final PlayerWrapper wrapper) {
        final Channel pendingSource = wrapper.getPendingSource();
        // The loading flag ensures only one in-home request runs at a time; a channel set as
        // pending during the request is handled by the response callback.
        if (!wrapper.isStreamLoading()) {
            wrapper.setStreamLoading(true);
            Traxis.add(InHomeStreamFactory.forChannel(pendingSource, new Response.Listener<Stream>() {
                @Override
                public void onResponse(Stream stream) {
                    wrapper.setStream(stream);
                    wrapper.setStreamLoading(false);
                    wrapper.setCurrentStreamSourceId(pendingSource.id);
                    // check if newer source has been set..
                    if (pendingSource.id.equals(wrapper.getPendingSource().id) && !wrapper.isStreamLoading()) {
                        wrapper.setPendingSource(null);
                        if (mOnStreamStartListener != null) {
                            mOnStreamStartListener.onStreamStart();
                        }
                    } else {
                        handleStream(wrapper, wrapper.getPendingSource());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed load clears the stream, loading flag and source id so later live
                    // loads may retry.
                    wrapper.setStream(null);
                    wrapper.setStreamLoading(false);
                    wrapper.setCurrentStreamSourceId(null);
                    if (mErrorListener != null) {
                        mErrorListener.onErrorResponse(error);
                    } else {
                        new ErrorListener(mContext).onErrorResponse(error);
                    }
                }
            }, mTag), mTag);
        }
    }

    public long getCurrentTime(PlayerWrapper wrapper) {
        if (wrapper.getStream() != null) {
            // Absolute time equals the stream's start position plus the player position plus the
            // stream's time difference; with no stream, the clock time is returned.
            long mills = wrapper.getStream().getStartPosition();
            mills += wrapper.getPlayer().getCurrentPosition();
            mills += wrapper.getStream().getTimeDifference();
            return mills;
        } else {
            Log.d("TimeShiftListener", "getCurrentTime returns System Time !!!");
            return TraxisClock.getInstance().getMillis();
        }
    }

    public boolean isTSTV() {
        return mPlaybackMode == PLAYBACK_MODE_TSTV;
    }

    private boolean isPlayerPositionTSTV(PlayerWrapper wrapper) {
        // The linear position is negative behind live, so only offsets more than 5000 ms back
        // count as time-shift.
        return wrapper.getPlayer().getCurrentPosition() < -1 * PLAYER_POSITION_LIVE_THRESHOLD;
    }

    /**
     * Uses the current programme's fields, so it expects mMedia to be set; a successful recording
     * disables the record control.
     */
    public void recordEvent(final PlayerWrapper wrapper) {
        Log.d(mTag, "RECORD EVENT!");
        AuthContext<Profile> profileContext = AuthManager.getInstance().getProfileContext();
        SingleRecordingDialogFragment dialog = SingleRecordingDialogFragment.createEventRecording(mMedia.id, mMedia.name, mMedia.duration, profileContext, new Response.Listener<Recording>() {
            @Override
            public void onResponse(Recording recording) {
                wrapper.setRecordingEnabled(false);
            }
        }, mErrorListener);
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AlertDialogPlayerTheme);
        dialog.setImmersive(true);
        showDialog(dialog);
    }

    public void recordSeries(final PlayerWrapper wrapper) {
        Log.d(mTag, "RECORD SERIES!");
        AuthContext<Profile> profileContext = AuthManager.getInstance().getProfileContext();
        SingleRecordingDialogFragment dialog = SingleRecordingDialogFragment.createSeriesRecording(
                mMedia.seriesCollectionId, mMedia.name, mMedia.duration, mMedia.getSeedChannelId(),
                profileContext, new Response.Listener<Recording>() {
                    @Override
                    public void onResponse(Recording recording) {
                        wrapper.setRecordingEnabled(false);
            }
        }, mErrorListener);
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AlertDialogPlayerTheme);
        dialog.setImmersive(true);
        showDialog(dialog);
    }

    private void showDialog(final SingleRecordingDialogFragment recordingDialogFragment) {
        // Before the recording dialog opens, the programme's channel is checked against the sports
        // channel list; each error path still shows the dialog without the extra note.
        final MySportsDataProvider dataProvider = DataProviderFactory.createMySportsDataProvider();

        dataProvider.getMySportsChannels(new Response.Listener<List<MySportsChannel>>() {
            @Override
            public void onResponse(List<MySportsChannel> mySportsChannelList) {
                boolean isRecordingEventSportsChannel = false;
                for (MySportsChannel channel : mySportsChannelList) {
                    if (channel.id.equals(mMedia.channel.id)) {
                        isRecordingEventSportsChannel = true;
                        break;
                    }
                }
                if (isRecordingEventSportsChannel) {
                    dataProvider.getSubscription(new Response.Listener<MySportsSubscription>() {
                        @Override
                        public void onResponse(MySportsSubscription subscription) {
                            recordingDialogFragment.show(mContext.getFragmentManager(), "recording_dialog_fragment");
                            // For a subscription of type 1 whose end comes before the programme
                            // end, the dialog gets a note that the event falls outside the
                            // subscription period.
                            if (subscription.getType() == 1
                                    && mMedia.endsAt.isAfter(subscription.getEndTime())) {
                                recordingDialogFragment.setNote(mContext.getResources().getString(
                                        R.string.my_sports_event_out_of_day_pass_period));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            recordingDialogFragment.show(mContext.getFragmentManager(), "recording_dialog_fragment");
                        }
                    });
                } else {
                    recordingDialogFragment.show(mContext.getFragmentManager(), "recording_dialog_fragment");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                recordingDialogFragment.show(mContext.getFragmentManager(), "recording_dialog_fragment");
            }
        });
    }

    public Media getMedia() {
        return mMedia;
    }

    /**
     * Each new programme, or a cleared one, re-arms the one-shot media-end notification.
     */
    private void setMedia(Media media) {
        mMedia = media;
        mMediaEndCheckEnabled = true;
    }

    private void checkMediaEnd(PlayerWrapper wrapper) {
        // Only timestamped playlists can map the player position to an absolute time; a linear
        // stream never reports media end here.
        if (mMediaEndCheckEnabled && mMediaEndListener != null && wrapper.getStream().startTime != null) {
            final long offset = wrapper.getPlayer().getCurrentPosition() - wrapper.getPlayer().getMinPosition();
            final long position = wrapper.getStream().startTime.getMillis() + offset;
            // End is reached when the mapped time is at or past the programme end; for example,
            // startTime T, offset 1800000 and endsAt T + 1800000 trigger the listener.
            if (!mMedia.endsAt.isAfter(position)) {
                Log.d("TimeShiftListener", "Media ended");
                mMediaEndCheckEnabled = false;
                mMediaEndListener.onMediaEnded();
            }
        }
    }

    private void setPlaybackMode(PlayerWrapper wrapper, int playbackMode) {
        // Repeated calls with the same mode are ignored, so wrapper controls are only changed on
        // actual transitions.
        if (mPlaybackMode != playbackMode) {
            this.mPlaybackMode = playbackMode;
            switch (mPlaybackMode) {
                case PLAYBACK_MODE_TSTV:
                    wrapper.setType(R.string.player_content_tstv);
                    wrapper.setForwardEnabled(true);
                    wrapper.setStopEnabled(true);
                    break;
                case PLAYBACK_MODE_LIVE:
                    wrapper.setType(R.string.player_content_tv);
                    wrapper.setForwardEnabled(false);
                    wrapper.setStopEnabled(false);
                    break;
            }
        }
    }


}
