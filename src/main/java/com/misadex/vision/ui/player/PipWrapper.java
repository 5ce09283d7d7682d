/*
 * Drives a small, muted picture-in-picture player for a channel. setChannel asks for the channel's
 * stream asynchronously and stores the response. loadDataSource starts playback only when both a
 * stream and a live player exist, so setTelviNexPlayer and setStream may arrive in either order.
 * While a stream is loaded, a timer sends session keep-alives, and onHide cancels that timer and
 * finishes the session. The player is held weakly, and the activity's viewing-period callback
 * pauses it.
 */
package com.misadex.vision.ui.player;

import android.app.Activity;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Stream;

import com.android.volley.Response;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.PlaylistRequest;
import com.misadex.vision.traxis.requests.UpdateSessionRequest;
import com.misadex.vision.ui.QLVActivity;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class PipWrapper {
    private static final String TAG = "PipWrapper";

    private final Activity mContext;
    /**
     * Weak reference, so each use checks get() for null before touching the player.
     */
    private WeakReference<TelviNexPlayer> mPlayer;
    private final String mTag;

    private Stream mStream;
    private Timer mKeepAliveTimer;

    private TelviNexPlayer.OnBufferingListener mBufferingListener;
    private TelviNexPlayer.OnErrorListener mErrorListener;

    public PipWrapper(QLVActivity context, String tag) {
        mContext = context;
        context.setViewingPeriodListener(new QLVActivity.ViewingPeriodListener() {
            @Override public void onOutsideViewingPeriod() {
                TelviNexPlayer player = mPlayer.get();
                if (player != null) {
                    player.pause();
                }
            }
        });

        mPlayer = new WeakReference<>(null);
        mTag = tag;
    }

    public void setBufferingListener(TelviNexPlayer.OnBufferingListener bufferingListener) {
        mBufferingListener = bufferingListener;
    }

    public void setErrorListener(TelviNexPlayer.OnErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    public void setTelviNexPlayer(TelviNexPlayer player) {
        TelviNexPlayer currentPlayer = mPlayer.get();
        // Only a different player is stopped and prepared again; passing the same player just
        // reloads the data source.
        if (currentPlayer != player) {
            if (currentPlayer != null) {
                currentPlayer.stop();
            }

            mPlayer = new WeakReference<>(player);
            preparePlayer();
        }

        loadDataSource();
    }

    public void setChannel(Channel channel) {
        // Finishes the current session and clears the stream before the new request, so the old
        // stream is neither replayed nor kept alive while the new one is awaited.
        onHide();
        Traxis.add(PlaylistRequest.forChannel(channel, new Response.Listener<Stream>() {
            @Override
            public void onResponse(Stream response) {
                setStream(response);
            }
        }, null), mTag);
    }

    public void onHide() {
        if (mKeepAliveTimer != null) {
            mKeepAliveTimer.cancel();
            mKeepAliveTimer.purge();
            mKeepAliveTimer = null;
        }

        UpdateSessionRequest.finishSession(Traxis.getDefaultQueue(), mStream, 0);
        mStream = null;
    }

    public void cancel() {
        onHide();
        // Stops the current player and stores null, so later loadDataSource calls do nothing until
        // a player is set again.
        setTelviNexPlayer(null);
    }

    private void setStream(Stream stream) {
        mStream = stream;
        loadDataSource();
    }

    private void preparePlayer() {
        TelviNexPlayer player = mPlayer.get();
        if (player != null) {
            player.preparePlayer();

            // Every prepared player is muted and started automatically.
            player.setOnPreparedListener(new TelviNexPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(TelviNexPlayer player) {
                    player.setVolume(0);
                    player.start();
                }
            });

            // Listeners reach a player only if they were set before preparePlayer ran; setting
            // them later does not update the current player.
            if (mBufferingListener != null) {
                player.setOnBufferingListener(mBufferingListener);
            }

            if (mErrorListener != null) {
                player.setOnErrorListener(mErrorListener);
            }
        }
    }

    private void loadDataSource() {
        TelviNexPlayer player = mPlayer.get();
        if (mStream != null && player != null) {
            // One timer per shown stream: the first keep-alive goes out after 90,000 ms and then
            // every 90,000 ms, each time reading mStream when it fires.
            if (mKeepAliveTimer == null) {
                mKeepAliveTimer = new Timer("PipWrapper.keepAliveTimer");
                mKeepAliveTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        UpdateSessionRequest.keepAlive(Traxis.getDefaultQueue(), mStream, 0);
                    }
                }, 90000, 90000);
            }

            player.setStream(mStream, false);
        }
    }
}
