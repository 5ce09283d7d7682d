/*
 * Shows a horizontal row of small icons describing a Media item: recording, subscription, free,
 * out-of-home and a set of technical labels. The constructor creates every icon once, hidden,
 * sized from the view's layout_height. The setters then switch each icon between VISIBLE and GONE
 * from the media's flags. onSizeChanged marks icons that no longer fit the width as INVISIBLE, and
 * updateVisibility leaves INVISIBLE icons alone, so later flag updates do not overwrite that
 * overflow state.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ch.brironex.tv.data.traxis.model.Media;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;

public class MediaLabelsView extends LinearLayout
{
  private static final String TAG = "IconsView";

  /**
   * Only layout_height is read, so it is index 0 in the TypedArray.
   */
  private static final int[] ATTRS = {
    android.R.attr.layout_height
  };

  /**
   * Height and base width of every icon. It must be set before any createImageView call, because
   * that method reads it.
   */
  private int mIconSize = 0;

  private final ImageView mIconRecording;
  private final ImageView mIconSubscription;

  private final ImageView mIconHd;
  private final ImageView mIcon3d;
  private final ImageView mIconStereo;
  private final ImageView mIconDolby;
  private final ImageView mIcon4To3;
  private final ImageView mIcon16To9;
  private final ImageView mIconAudioscript;
  private final ImageView mIconFree;
  private final ImageView mIconOutOfHome;

  public MediaLabelsView(final Context ctx, final AttributeSet attrs)
  {
    super(ctx, attrs);
    setOrientation(LinearLayout.HORIZONTAL);

    final TypedArray a = ctx.obtainStyledAttributes(attrs, ATTRS);
    // Falls back to WRAP_CONTENT when the layout gives no height.
    mIconSize = a.getDimensionPixelSize(0, LayoutParams.WRAP_CONTENT);

    // Icons are added as children in this order, so this is also their left-to-right order and the
    // order in which onSizeChanged drops overflowing icons.
    mIconRecording = createImageView(ctx, R.drawable.ic_ctrl_record);
    mIconSubscription = createImageView(ctx, R.drawable.ic_label_abo);

    mIconHd = createImageView(ctx, R.drawable.ic_tech_hd);
    mIcon3d = createImageView(ctx, R.drawable.ic_tech_3d);
    mIconStereo = createImageView(ctx, R.drawable.ic_tech_stereo);
    mIconDolby = createImageView(ctx, R.drawable.ic_tech_dolby);
    mIcon4To3 = createImageView(ctx, R.drawable.ic_tech_4to3);
    mIcon16To9 = createImageView(ctx, R.drawable.ic_tech_16to9);
    mIconAudioscript = createImageView(ctx, R.drawable.ic_tech_audioscript);

    mIconFree = createImageView(ctx, R.drawable.ic_label_free);
    mIconOutOfHome = createImageView(ctx, R.drawable.ic_label_outofhome);

    a.recycle();

    // Shows a fixed sample set in the layout editor, where no Media is available.
    if (isInEditMode())
    {
      updateVisibility(mIconHd, true);
      updateVisibility(mIconStereo, true);
      updateVisibility(mIcon16To9, true);
      updateVisibility(mIconFree, true);
    }
  }

  /**
   * Product type and technical icons are set separately. Neither step ever hides the whole view;
   * each only makes it VISIBLE when at least one of its icons applies.
   */
  public void setMedia(final Media media)
  {
    setMediaProductType(media);
    setMediaTechIcons(media);
  }

  public void setRecordingIcon()
  {
    updateVisibility(mIconRecording, true);
  }

  /**
   * Hides the recording icon and shows the HD icon if flag 8 is set, leaving every other icon as
   * it was. Returns whether flag 8 was set.
   */
  public boolean setHdIcon(final Media media)
  {
    final boolean hd = media.hasFlag(8);
    updateVisibility(mIconRecording, false);
    updateVisibility(mIconHd, hd);
    return hd;
  }

  public void setMediaTechIcons(final Media media)
  {
    final boolean hd = media.hasFlag(8);
    final boolean is3d = media.hasFlag(16);
    final boolean isStereo = media.hasFlag(32);
    final boolean hasDolby = media.hasFlag(64);
    final boolean is4To3 = media.hasFlag(256);
    final boolean is16To9 = media.hasFlag(512);
    final boolean hasAudioscript = media.hasFlag(128);
    final boolean isCountryRestricted = media.isCountryRestricted();

    updateVisibility(mIconHd, hd);
    updateVisibility(mIcon3d, is3d);
    // Dolby replaces stereo and 16:9 replaces 4:3. For example, a media with flags 32 and 64 shows
    // only the Dolby icon.
    updateVisibility(mIconStereo, isStereo && !hasDolby);
    updateVisibility(mIconDolby, hasDolby);
    updateVisibility(mIcon4To3, is4To3 && !is16To9);
    updateVisibility(mIcon16To9, is16To9);
    updateVisibility(mIconAudioscript, hasAudioscript);
    updateVisibility(mIconOutOfHome, isCountryRestricted);

    // If no technical icon applies, the view keeps whatever visibility it already had.
    if (is3d || is4To3 || is16To9 || hasAudioscript || hasDolby || hd || isStereo || isCountryRestricted)
    {
      setVisibility(VISIBLE);
    }
  }

  public void setMediaProductType(final Media media)
  {
    final boolean isSubscription = media.hasFlag(8388608);
    final boolean isFree = media.isFree();
    updateVisibility(mIconSubscription, isSubscription);
    // A subscription item never also shows the free icon.
    updateVisibility(mIconFree, isFree && !isSubscription);

    if (isFree || isSubscription)
    {
      setVisibility(VISIBLE);
    }
  }

  protected ImageView createImageView(final Context ctx, final int resId)
  {
    // The out-of-home icon is narrower. With mIconSize 40 it is 24 px wide, and every icon gets a
    // 10 px right margin.
    final int width = resId == R.drawable.ic_label_outofhome ? mIconSize * 6 / 10 : mIconSize;
    final LinearLayout.LayoutParams layoutParams = new LayoutParams(width, mIconSize);
    layoutParams.setMargins(0, 0, mIconSize / 4, 0);
    final ImageView icon = new ImageView(ctx);
    icon.setVisibility(View.GONE);
    icon.setImageResource(resId);
    icon.setLayoutParams(layoutParams);
    addView(icon);
    return icon;
  }

  /**
   * INVISIBLE is used only for icons pushed out by onSizeChanged, so those keep their state here.
   */
  protected void updateVisibility(final View view, final boolean visible)
  {
    if (view.getVisibility() != View.INVISIBLE)
    {
      view.setVisibility(visible ? VISIBLE : GONE);
    }
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);

    // On large devices and in the editor no overflow hiding is done.
    if (isInEditMode() || AuthManager.getDevice().isLarge())
    {
      return;
    }

    // Example: w 200, h 40 gives a margin of 10. Five visible 40 px icons add up to 50, 100, 150,
    // 200 and 250, so only the fifth becomes INVISIBLE. An icon that fits again after a resize is
    // restored to VISIBLE.
    final int margin = h / 4;
    int width = 0;
    final int childCount = getChildCount();
    for (int i = 0; i < childCount; ++i)
    {
      final View child = getChildAt(i);
      if (child.getVisibility() == GONE)
      {
        continue;
      }
      width += child.getMeasuredWidth() + margin;

      if (width > w)
      {
        child.setVisibility(INVISIBLE);
      }
      else if (child.getVisibility() == INVISIBLE)
      {
        child.setVisibility(VISIBLE);
      }
    }
  }

}
