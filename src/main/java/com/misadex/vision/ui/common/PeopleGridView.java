/*
 * Grid of person names where tapping a name starts a search for it. The grid grows to its full
 * content height instead of scrolling. setPeople fills it and shows or hides it together with a
 * separate label view, found in the parent by the id passed to setLabelId. setLabelId must
 * therefore be called before setPeople.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.misadex.vision.R;
import com.misadex.vision.ui.search.SearchActivity;

import java.util.List;

public class PeopleGridView extends GridView
{
  /**
   * The default -1 is View.NO_ID, so no label is found until setLabelId is called.
   */
  private int mLabelId = -1;

  public PeopleGridView(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);
    setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
      {
        final String personName = getItemAtPosition(position).toString();
        context.startActivity(SearchActivity.createIntent(personName));
      }
    });
  }

  public void setLabelId(final int labelId)
  {
    mLabelId = labelId;
  }

  public void setPeople(final List<String> people)
  {
    final View label = ((View)getParent()).findViewById(mLabelId);
    // A null or empty list hides both the grid and the label, and the previous adapter is left in
    // place.
    final int visibility = (people != null && !people.isEmpty()) ? VISIBLE : GONE;
    if (visibility != GONE)
    {
      setAdapter(new ArrayAdapter<>(getContext(), R.layout.person_item, R.id.title, people));
    }
    setVisibility(visibility);
    if (label != null)
    {
      label.setVisibility(visibility);
    }
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
  {
    // Measuring with a large AT_MOST height lets the grid lay out all rows. Copying the result
    // into the layout params fixes that height, which requires a LinearLayout parent.
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0xFFFFFF, MeasureSpec.AT_MOST));
    ((LinearLayout.LayoutParams)getLayoutParams()).height = getMeasuredHeight();
  }
}
