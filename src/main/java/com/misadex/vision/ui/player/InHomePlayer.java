/*
 * A player subclass for streams flagged as in-home. For such streams, play, pause, seek and close
 * are sent as requests through Traxis.add instead of controlling local playback, and the reported
 * position is simulated. timeOffset holds the gap between the underlying player position and the
 * reported one, while isPaused and lastPausedAt freeze the reported position during a pause. For
 * any other stream, each override defers to TelviNexPlayer. setStream, stop and surfaceDestroyed
 * all reset this state.
 */
package com.misadex.vision.ui.player;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import ch.brironex.tv.data.traxis.model.Stream;

import com.misadex.vision.inhome.requests.MapPlayerRequest;
import com.misadex.vision.traxis.Traxis;

public class InHomePlayer extends TelviNexPlayer {
    private static final String TAG = "InHomePlayer";

    private boolean isPaused;
    private long lastPausedAt;
    private long timeOffset;

    public InHomePlayer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void setStream(Stream stream) {
        isPaused = false;
        lastPausedAt = 0;
        timeOffset = 0;
        super.setStream(stream);
    }

    @Override
    public long getMaxPosition() {
        return isInHome() ? getStream().getEndPosition() : super.getMaxPosition();
    }

    @Override
    public long getCurrentPosition() {
        // While paused, the frozen position is returned; otherwise the underlying position is
        // shifted back by the offset.
        return isPaused ? lastPausedAt : super.getCurrentPosition() - timeOffset;
    }

    @Override
    public long getDuration() {
        return isInHome() ? getStream().duration : super.getDuration();
    }

    @Override
    public void seekTo(long time) {
        if (isInHome()) {
            // Example: with the underlying player at 60,000 and a seek to 20,000, the offset
            // becomes 40,000, so the reported position is 20,000 and advances from there.
            timeOffset = super.getCurrentPosition() - time;
            if (isPaused) {
                lastPausedAt = time;
            }
            Traxis.add(MapPlayerRequest.playPos(getStream().id, time));
        } else {
            super.seekTo(time);
        }
    }

    @Override
    public void start() {
        if (isInHome() && isPaused) {
            // Example: paused at a reported 20,000 with an offset of 40,000, and the underlying
            // position now at 90,000: timeInPause = 90,000 − 40,000 − 20,000 = 30,000, the offset
            // grows to 70,000, and the reported position resumes at 20,000.
            long timeInPause = super.getCurrentPosition() - timeOffset - lastPausedAt;
            Log.i(TAG, String.format("timeInPause=%d", timeInPause));
            timeOffset += timeInPause;
            Log.i(TAG, String.format("timeOffset=%d", timeOffset));

            lastPausedAt = 0;
            isPaused = false;
            Traxis.add(MapPlayerRequest.play(getStream().id));
        } else {
            if (isInHome()) {
                Traxis.add(MapPlayerRequest.play(getStream().id));
            }
            super.start();
        }
    }
    
    @Override
    public void stop() {
        if (isInHome()) {
            Traxis.add(MapPlayerRequest.close(getStream().id));
        }

        lastPausedAt = 0;
        timeOffset = 0;
        isPaused = false;
        super.stop();
    }

    @Override
    public void pause() {
        if (isInHome()) {
            Traxis.add(MapPlayerRequest.pause(getStream().id));
            // Read before isPaused is set, so getCurrentPosition returns the live shifted value
            // instead of the old lastPausedAt.
            lastPausedAt = getCurrentPosition();
            isPaused = true;
        } else {
            super.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        // For in-home streams, the playing state comes only from the local pause flag.
        return isInHome() ? !isPaused : super.isPlaying();
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (isInHome()) {
            Traxis.add(MapPlayerRequest.close(getStream().id));
        }

        lastPausedAt = 0;
        timeOffset = 0;
        isPaused = false;

        super.surfaceDestroyed(holder);
    }

    private boolean isInHome() {
        Stream stream = getStream();
        return stream != null && stream.isInHome();
    }
}
