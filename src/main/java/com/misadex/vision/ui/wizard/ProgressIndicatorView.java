/*
 * Step indicator for the wizard that builds itself from the cells in the indicator_view layout,
 * one page per cell, each cell holding a label and a bar. The constructor labels the cells "k/n"
 * and caches their views in a ViewHolder tag. setCurrentItem shows only the current label and
 * colours the bars up to and including the current page with the theme's primary colour, and later
 * bars with the alternate colour.
 */
package com.misadex.vision.ui.wizard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.misadex.vision.R;
import com.misadex.vision.ui.common.ThemeService;

public class ProgressIndicatorView extends FrameLayout {

  private static final int ALT_BACKGROUND = R.color.semi_black;

  /**
   * The page count is the number of child cells in the inflated container, so adding a cell in the
   * layout adds a page.
   */
  private final int mPages;
  private final int mBackground;
  private final LinearLayout mContainer;
  /**
   * Starts at -1 so the constructor's setCurrentItem(0) differs from it and paints every cell.
   */
  private int mPage = -1;

  public ProgressIndicatorView(Context context) {
    this(context, null, 0);
  }

  public ProgressIndicatorView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ProgressIndicatorView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.indicator_view, this, true);

    mContainer = (LinearLayout) findViewById(R.id.indicator_view_cells_container);
    mPages = mContainer.getChildCount();

    mBackground = ThemeService.getInstance().getTheme().primaryColor;

    for (int i = 0; i < mPages; i++) {
      final LinearLayout cell = (LinearLayout) mContainer.getChildAt(i);
      // Each cell is expected to hold the label TextView as child 0 and the bar view as child 1.
      ViewHolder viewHolder = new ViewHolder((TextView) cell.getChildAt(0), cell.getChildAt(1));
      viewHolder.text.setText(String.format("%d/%d", i + 1, mPages));
      cell.setTag(viewHolder);
    }

    setCurrentItem(0);
  }

  public void setCurrentItem(final int i) {
    // Throws IllegalArgumentException outside 0 to mPages - 1. Example with 8 cells and i = 2:
    // bars 0 to 2 take the primary colour, bars 3 to 7 semi_black, and only the label "3/8" is
    // visible.
    Preconditions.checkArgument(i >= 0 && i < mPages, "uhm, invalid page - only " + mPages + " pages exist");
    final int n = mPages;
    // Selecting the page already shown does no work.
    if (i != mPage) {
      for (int j = 0; j < n; j++) {
        int visibility = j == i ? View.VISIBLE : View.INVISIBLE;
        int background = j > i ? getResources().getColor(ALT_BACKGROUND) : mBackground;
        ViewHolder viewHolder = (ViewHolder) mContainer.getChildAt(j).getTag();
        viewHolder.text.setVisibility(visibility);
        viewHolder.bar.setBackgroundColor(background);
      }
      mPage = i;
    }
  }

  private static class ViewHolder {

    public final TextView text;
    public final View bar;

    public ViewHolder(TextView text, View bar) {
      super();
      this.text = text;
      this.bar = bar;
    }
  }
}
