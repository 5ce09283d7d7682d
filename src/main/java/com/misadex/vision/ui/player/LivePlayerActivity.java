/*
 * An activity that plays a live channel, optionally from an earlier time for time-shifted viewing.
 * The createIntent overloads pack the channel, an optional TIME and a FORCE_LANDSCAPE flag.
 * onCreate reads the channel and builds a TimeShiftPlaybackListener, which it wires into the
 * wrapper as the playback, record and resume listener. onResume registers the device and loads the
 * stream when nothing is playing or paused. onStop writes the current time back into the intent so
 * that a later load resumes there. Normal devices are kept in landscape.
 */
package com.misadex.vision.ui.player;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.utils.TraxisClock;

import com.google.common.base.Preconditions;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.settings.ProfilePreferences;

import org.joda.time.DateTime;

public class LivePlayerActivity extends PlayerActivity {
    private static final String TAG = "LivePlayerActivity";

    private Channel mChannel;
    private TimeShiftPlaybackListener mListener;
    private OrientationEventListener mOrientationListener;

    /**
     * Base intent with only the channel; the other overloads add TIME and FORCE_LANDSCAPE on top
     * of it.
     */
    public static Intent createIntent(Channel channel) {
        Intent intent = new Intent("ch.yuu.tv.PLAY_LIVE");
        intent.putExtra("ch.yuu.tv.CHANNEL", channel);

        return intent;
    }

    public static Intent createIntent(Channel channel, boolean forceLandscape) {
        Intent intent = createIntent(channel);
        intent.putExtra("ch.yuu.tv.FORCE_LANDSCAPE", forceLandscape);

        return intent;
    }

    public static Intent createIntent(Channel channel, long time) {
        Intent intent = createIntent(channel);
        intent.putExtra("ch.yuu.tv.TIME", time);

        return intent;
    }

    public static Intent createIntent(Channel channel, long time, boolean forceLandscape) {
        Intent intent = createIntent(channel, time);
        intent.putExtra("ch.yuu.tv.FORCE_LANDSCAPE", forceLandscape);

        return intent;
    }

    /**
     * Media airing now gets no TIME extra and plays live; otherwise playback starts at the media's
     * start in epoch millis. The media must have a channel.
     */
    public static Intent createIntent(Media media) {
        Preconditions.checkNotNull(media.channel);

        Intent intent = createIntent(media.channel);
        if (!media.isNow()) {
            intent.putExtra("ch.yuu.tv.TIME", media.startsAt.getMillis());
        }

        return intent;
    }

    public static Intent createIntent(Media media, boolean forceLandscape) {
        Intent intent = createIntent(media);
        intent.putExtra("ch.yuu.tv.FORCE_LANDSCAPE", forceLandscape);

        return intent;
    }

    /**
     * Compares by reference, so the listener is rebuilt only for a different Channel object, and
     * passing the same one keeps the existing listener.
     */
    public void setChannel(Channel channel) {
        if (mChannel != channel) {
            mChannel = channel;
            mListener = new TimeShiftPlaybackListener(this, channel, TAG);
            mListener.setErrorListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Channel channel = getIntent().getParcelableExtra("ch.yuu.tv.CHANNEL");
        setChannel(channel);

        super.onCreate(savedInstanceState);

        mWrapper.setOnPlaybackListener(mListener);
        mWrapper.setOnRecordListener(mListener);
        mWrapper.setOnResumePlaybackListener(mListener);
        mWrapper.setType(R.string.player_content_tv);
        mWrapper.setUseSourceDuration(false);
        mWrapper.setActivityLogEnabled(true);

        ProfilePreferences.writeLastChannel(this, channel);

        if (AuthManager.getDevice().isNormal()) {
            if (getIntent().getBooleanExtra("ch.yuu.tv.FORCE_LANDSCAPE", false)) {
                // With force-landscape, the screen starts locked in landscape and switches to
                // sensor control once the device is physically turned into the 225–315 degree
                // range.
                mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        if (isLandscape(orientation)) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }

                    private boolean isLandscape(int orientation) {
                        // Example: 270 returns true and unlocks rotation; 90 or 0 returns false
                        // and the lock stays.
                        return orientation >= 225 && orientation <= 315;
                    }
                };

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mWrapper.setStopEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skips reloading when returning from a phone call or screen lock, or while the player is
        // still playing or paused, so running playback is not restarted.
        if (!isAfterPhoneCall() && !isAfterScreenLock()
                && !mWrapper.getPlayer().isPlaying() && !mWrapper.getPlayer().isPaused()) {
            registerAndLoadDataSource();
        }

        if (mOrientationListener != null) {
            mOrientationListener.enable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
    }

    @Override
    protected void onStop() {
        // The saved TIME is what loadDataSource reads when it is later called with 0.
        long time = mListener.getCurrentTime(mWrapper);
        Log.d(TAG, "SAVE TIME TO INTENT: " + new DateTime(time).toString("dd.MM.yyyy HH:mm:ss"));
        getIntent().putExtra("ch.yuu.tv.TIME", time);

        super.onStop();
    }

    private void registerAndLoadDataSource() {
        getRegistrator().register(new DeviceRegistrator.RegistrationListener() {
            @Override
            public void onDeviceRegistered() {
                // Passes 0, meaning "no explicit start", so loadDataSource may fall back to the
                // intent's TIME.
                loadDataSource(0);
            }

            @Override
            public void onDeviceRegistrationError() {
                Log.e(TAG, "failed to register player");
                finish();
            }
        });
    }

    private void loadDataSource(long startTime) {
        // A startTime of 0 means none was given. The intent's TIME is used only when LinearRules
        // allows past playback, and it stays 0 if the extra is absent.
        if (startTime == 0 && LinearRules.allowPastPlayback(mChannel)) {
            startTime = getIntent().getLongExtra("ch.yuu.tv.TIME", 0);
            Log.d(TAG, "LOAD TIME FROM INTENT: " + new DateTime(startTime).toString("dd.MM.yyyy HH:mm:ss"));
        }

        Log.d(TAG, "startTime == " + startTime);
        Log.d(TAG, "startTime == " + new DateTime(startTime).toString("dd.MM.yyyy HH:mm:ss"));

        mListener.loadStream(mWrapper, startTime);
        // Clears the flag so the next saveResumeOffset computes a fresh offset for this load.
        mPlayerResumeOffsetSaved = false;
    }

    @Override
    public void onShowInfo(PlayerWrapper wrapper) {
        Media media = mListener.getMedia();
        if (media != null) {
            // Marks the stream to be dismissed on the next destroy before the detail screen opens.
            mWrapper.getPlayer().setDismissStreamOnNextDestroy();

            Intent detailIntent = MediaDetailActivity.createIntent(media);
            startActivity(detailIntent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Normal devices snap back to landscape whenever the configuration turns to portrait.
        if (AuthManager.getDevice().isNormal() && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void playContent() {
        // The wrapper's start offset is used once and then cleared, so a later playContent does
        // not start from it again.
        loadDataSource(mWrapper.getStartOffset());
        mWrapper.setStartOffset(0);
        super.playContent();
    }

    @Override
    protected void saveResumeOffset() {
        if (!mPlayerResumeOffsetSaved) {
            // Example: wrapper time 1,000,020,000, clock 1,000,005,000, not TSTV: min gives
            // 1,000,005,000, minus 10,000 gives 999,995,000. The offset is kept until
            // loadDataSource clears the flag.
            mPlayerResumeOffset = Math.min(mWrapper.getCurrentTime(), TraxisClock.getInstance().getMillis()) - (mListener.isTSTV() ? 0 : 10000);
            mPlayerResumeOffsetSaved = true;
        }
    }
}
