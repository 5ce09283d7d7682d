package com.misadex.vision.ui.common;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * A countdown driven by a Handler. onTick and onFinish run on the thread whose Looper the Handler
 * was bound to.
 */
public abstract class CountDownTimer {

  private final long mMillisInFuture;
  private final long mCountdownInterval;

  private long mStopTimeInFuture;
  private boolean mCancelled = false;

  /**
   * @param millisInFuture    The number of millis in the future from the call to {@link #start()}
   *                          until the countdown is done and {@link #onFinish()} is called.
   * @param countDownInterval The interval along the way to receive {@link #onTick(long)} callbacks.
   */
  public CountDownTimer(final long millisInFuture, final long countDownInterval) {
    mMillisInFuture = millisInFuture;
    mCountdownInterval = countDownInterval;
  }

  /**
   * Cancel the countdown.
   */
  public final void cancel() {
    // After stop() the handler is null, so this only sets the flag.
    if (mHandler != null) {
      mHandler.removeMessages(MSG);
    }
    mCancelled = true;
  }

  /**
   * Start the countdown.
   */
  public synchronized final CountDownTimer start() {
    // Once stop() has cleared the handler, start does nothing and the timer cannot be reused.
    if (mHandler != null) {
      // A zero or negative duration calls onFinish at once, synchronously and without any tick.
      if (mMillisInFuture <= 0) {
        onFinish();
        return this;
      }
      mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
      mHandler.sendMessage(mHandler.obtainMessage(MSG));
      mCancelled = false;
    }
    return this;
  }

  public final CountDownTimer restart() {
    cancel();
    return start();
  }

  public void stop() {
    cancel();
    if (mHandler != null) {
    	mHandler.removeCallbacksAndMessages(mHandler.obtainMessage(MSG));
    }
    mHandler = null;
  }
  /**
   * Callback fired on regular interval.
   *
   * @param millisUntilFinished The amount of time until finished.
   */
  public abstract void onTick(final long millisUntilFinished);

  /**
   * Callback fired when the time is up.
   */
  public abstract void onFinish();


  private static final int MSG = 1;


  // handles counting down
  private Handler mHandler = new Handler() {

    @Override
    public void handleMessage(final Message msg) {

      // Locks on the timer so mStopTimeInFuture is not read while start() is setting it.
      synchronized (CountDownTimer.this) {
        final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

        // Once cancelled, the timer skips onFinish even if a message was still queued.
        if (millisLeft <= 0) {
          if (!mCancelled) {
            onFinish();
          }
        } else if (millisLeft < mCountdownInterval) {
          // no tick, just delay until done
          sendMessageDelayed(obtainMessage(MSG), millisLeft);
        } else {
          final long lastTickStart = SystemClock.elapsedRealtime();
          onTick(millisLeft);

          // take into account user's onTick taking time to execute
          long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

          // special case: user's onTick took more than interval to
          // complete, skip to next interval
          while (delay < 0) {
            // With a 1000 ms interval and an onTick that took 2300 ms, the delay goes -1300 → -300
            // → 700, so missed ticks are skipped rather than fired late.
            delay += mCountdownInterval;
          }
              // A cancel() made inside onTick stops the next tick from being scheduled.
              if (!mCancelled) {
                sendMessageDelayed(obtainMessage(MSG), delay);
              } 
              
            
        }
      }
    }
  };
}
