/*
 * Combines a SeekBar with time labels for the playhead, program start, program end and secondary
 * position, all in milliseconds. setupSeekBar fixes the range either from a Media's start and end
 * instants, giving wall-clock HH:mm labels, or from a duration in seconds, giving relative times.
 * An mStartDate of 0 marks the relative mode. Callers push progress in through setProgress, and
 * user drags are forwarded to a rate-limited listener. While the view is attached, a 200 ms
 * Handler loop reports progress and elapsed time to an OnProgressTickListener.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Media;

import com.google.common.util.concurrent.RateLimiter;
import com.misadex.vision.R;

import org.joda.time.DateTime;

/**
 * {@link View} which displays a {@link SeekBar} with current and length
 * playhead times.
 */
public class PlayerSeekBar extends RelativeLayout
{

  private static final String TIME_FORMAT = "HH:mm";
  private static final float CALLBACKS_PER_SECOND = 2.0f;

  private final View mView;
  private SeekBar mBar;
  private TextView mTimeCurrent;
  private TextView mTimeStart;
  private TextView mTimeEnd;
  private TextView mTimeMax;

  private long mStartDate = 0;
  private long mDuration = 0;
  private long mLastTick = 0;
  /**
   * Guards the Handler loop: once false, tick does nothing and schedule stops reposting.
   */
  private boolean mTicking = false;

  private int mProgress = 0;
  private int mSecondaryProgress = 0;

  /**
   * True during a user drag. While it is set, pushed progress updates mProgress but does not move
   * the bar or labels.
   */
  private boolean mSeeking = false;
  /**
   * Only when this is true can the mTimeMax label appear. It also hides the current-time label
   * when no drag is in progress.
   */
  private boolean mPauseEnabled = false;

  private OnProgressTickListener mTickListener;
  private SeekBar.OnSeekBarChangeListener mSeekListener;
  private final Handler mHandler = new Handler();

  public PlayerSeekBar(final Context context)
  {
    super(context);
    // onFinishInflate is called directly so the child views are bound right after the layout is
    // inflated into this view.
    mView = inflateView(this, context);
    onFinishInflate();
  }

  public PlayerSeekBar(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);
    mView = inflateView(this, context);
    onFinishInflate();
  }

  protected static View inflateView(final ViewGroup parent, final Context context)
  {
    return ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.player_seek_bar_view, parent, true);
  }

  public OnProgressTickListener getOnProgressTickListener()
  {
    return mTickListener;
  }

  public void setOnProgressTickListener(final OnProgressTickListener listener)
  {
    mTickListener = listener;
  }

  public SeekBar.OnSeekBarChangeListener getOnSeekBarChangeListener()
  {
    return mSeekListener;
  }

  public void setOnSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener listener)
  {
    mSeekListener = listener;
  }

  public void setPauseEnabled(final boolean enabled)
  {
    mPauseEnabled = enabled;
  }

  public void setupSeekBar(final Media media)
  {
    if (media == null)
    {
      return;
    }

    if (media.startsAt == null || media.endsAt == null)
    {
      setupSeekBar(media.duration);
    }
    else
    {
      mStartDate = media.startsAt.getMillis();
      // Example: a 20:00 to 21:30 program gives a duration and bar maximum of 5,400,000 ms.
      mDuration = media.endsAt.getMillis() - mStartDate;
      mTimeStart.setText(media.startsAt.toString(TIME_FORMAT));
      mTimeEnd.setText(media.endsAt.toString(TIME_FORMAT));
      mBar.setMax((int)mDuration);
      mBar.setSecondaryProgress(0);
    }
  }

  public void setupSeekBar(final long duration)
  {
    mStartDate = 0;
    // The duration arrives in seconds; 3600 becomes 3,600,000 ms.
    mDuration = duration * 1000l;
    mTimeStart.setText("");
    mTimeEnd.setText(TimeUtils.formatDuration(((int)mDuration) / 1000));
    mBar.setMax((int)mDuration);
    mBar.setSecondaryProgress(0);
  }

  public int getProgress()
  {
    return mProgress;
  }

  public void setProgress(final long progress)
  {
    setProgress((int)progress);
  }

  public void setProgress(final int progress)
  {
    // Repeating the same value does nothing, which avoids recomputing the labels.
    if (mProgress != progress)
    {
      mProgress = progress;
      onUpdateProgress();
    }
  }

  public void setProgress(final long progress, final long secondaryProgress)
  {
    // Secondary progress is set first so the label update triggered by setProgress uses the new
    // secondary value.
    setSecondaryProgress(secondaryProgress);
    setProgress(progress);
  }

  public void setSecondaryProgress(final long secondaryProgress)
  {
    if (mSecondaryProgress != secondaryProgress)
    {
      mSecondaryProgress = (int)secondaryProgress;
      mBar.setSecondaryProgress(mSecondaryProgress);
    }
  }

  @Override
  public void setEnabled(final boolean enabled)
  {
    super.setEnabled(enabled);
    mBar.setEnabled(enabled);
  }

  public String getThumbTime(final int progress)
  {
    // In relative mode 90,000 ms formats as a 90-second duration. In wall-clock mode the progress
    // is added to the start instant, and a non-positive progress shows "00:00".
    if (mStartDate == 0)
    {
      return TimeUtils.formatDuration(progress / 1000);
    }
    else if (progress > 0)
    {
      return new DateTime(mStartDate + progress).toString(TIME_FORMAT);
    }
    else
    {
      return "00:00";
    }
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    mBar = (SeekBar)mView.findViewById(R.id.psb_seek_bar);
    mTimeCurrent = (TextView)mView.findViewById(R.id.psb_time_current);
    mTimeStart = (TextView)mView.findViewById(R.id.psb_time_start);
    mTimeEnd = (TextView)mView.findViewById(R.id.psb_time_end);
    mTimeMax = (TextView)mView.findViewById(R.id.psb_time_max);

    // One limiter lasts for the view's lifetime and passes at most two drag updates per second to
    // mSeekListener.
    final RateLimiter rateLimiter = RateLimiter.create((double)CALLBACKS_PER_SECOND);
    mBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
      {
        // Stored for every change so that ticks report the bar's current position.
        mProgress = progress;
        if (fromUser)
        {
          updateThumb(progress);

          if (mSeekListener != null && rateLimiter.tryAcquire())
          {
            mSeekListener.onProgressChanged(mBar, progress, true);
          }
        }
      }

      @Override
      public void onStartTrackingTouch(final SeekBar seekBar)
      {
        mSeeking = true;
        if (mSeekListener != null)
        {
          mSeekListener.onStartTrackingTouch(seekBar);
        }
      }

      @Override
      public void onStopTrackingTouch(final SeekBar seekBar)
      {
        mSeeking = false;
        if (mSeekListener != null)
        {
          // The final position is always forwarded on release, because the rate limiter may have
          // dropped the last drag updates.
          mSeekListener.onProgressChanged(mBar, mProgress, true);
          mSeekListener.onStopTrackingTouch(seekBar);
        }
      }
    });
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    // Resetting here keeps time spent detached out of the first tick's diff.
    mLastTick = System.currentTimeMillis();
    mTicking = true;
    schedule();
  }

  @Override
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    mTicking = false;
    // Removing the pending runnable stops a queued tick from firing after detachment.
    mHandler.removeCallbacks(mRunner);
  }

  protected void onUpdateProgress()
  {
    if (!mSeeking)
    {
      mBar.setProgress(mProgress);
      updateThumb(mProgress);
    }
  }

  protected void updateThumb(final int progress)
  {
    mTimeCurrent.setText(getThumbTime(progress));
    mTimeMax.setText(getThumbTime(mSecondaryProgress));

    final Rect thumb = mBar.getThumb().getBounds();
    final int margin = getResources().getDimensionPixelSize(R.dimen.small_spacer);
    final int diff = margin + mTimeCurrent.getWidth();
    final int[] startList = new int[] { 0, 0 };
    mTimeStart.getLocationOnScreen(startList);
    final LayoutParams thumbParams = (LayoutParams)mTimeCurrent.getLayoutParams();
    // The current-time label sits left of the thumb. It moves to the right of the thumb when its
    // width plus two margins reaches the thumb's left edge; in wall-clock mode the start label's
    // right edge is added to that width.
    if (mTimeCurrent.getWidth() + 2 * margin + ((mStartDate == 0) ? 0 : startList[0] + mTimeStart.getWidth()) >= thumb.left)
    {
      thumbParams.leftMargin = thumb.right + margin;
    }
    else
    {
      thumbParams.leftMargin = thumb.left - diff;
    }

    final LayoutParams maxParams = (LayoutParams)mTimeMax.getLayoutParams();
    // Converts secondary progress to a pixel position on the bar. For example, 30,000 of 60,000 ms
    // on a 600 px bar gives 300, and the max label then ends one margin before it.
    int secondary = (int)(((double)mBar.getSecondaryProgress() * 1.0 / (double)mDuration) * mBar.getWidth());
    maxParams.leftMargin = secondary - margin - mTimeMax.getWidth();

    if (mStartDate == 0 || thumb.left <= startList[0] + mTimeStart.getWidth() + margin)
    {
      mTimeStart.setVisibility(GONE);
    }
    else
    {
      mTimeStart.setVisibility(VISIBLE);
    }

    if (mPauseEnabled && !mSeeking)
    {
      mTimeCurrent.setVisibility(GONE);
    }
    else
    {
      mTimeCurrent.setVisibility(VISIBLE);
    }

    // When the max label is hidden, the current-time label is shown again if there is room left of
    // the thumb, overriding the pause rule above.
    if (!mPauseEnabled || mSeeking || thumb.left + thumb.width() >= maxParams.leftMargin)
    {
      mTimeMax.setVisibility(GONE);
      if (thumb.left > diff)
      {
        mTimeCurrent.setVisibility(VISIBLE);
      }
    }
    else
    {
      mTimeMax.setVisibility(VISIBLE);
    }

    final int[] endList = new int[] { 0, 0 };
    mTimeEnd.getLocationOnScreen(endList);
    // The end label hides once the thumb's right edge or the secondary position comes within one
    // margin of it.
    if (Math.max(thumb.left + thumb.width(), secondary) >= endList[0] - margin)
    {
      mTimeEnd.setVisibility(View.GONE);
    }
    else
    {
      mTimeEnd.setVisibility(View.VISIBLE);
    }
  }

  protected void schedule()
  {
    if (mTicking)
    {
      mHandler.postDelayed(mRunner, 200);
    }
  }

  protected void tick()
  {
    if (!mTicking)
    {
      return;
    }

    final long current = System.currentTimeMillis();
    // Example: ticks at 1000 and 1205 ms report a diff of 205, normally about the 200 ms period
    // plus delay.
    final long diff = current - mLastTick;

    if (mTickListener != null)
    {
      mTickListener.onTick(this, mProgress, diff);
    }

    mLastTick = current;
  }

  private final Runnable mRunner = new Runnable()
  {
    @Override
    public void run()
    {
      tick();
      schedule();
    }
  };

  /**
   * Receives the bar, its current progress in ms and the milliseconds since the previous tick.
   */
  public static interface OnProgressTickListener
  {

    public void onTick(final PlayerSeekBar bar, final int progress, final long diff);

  }

}
