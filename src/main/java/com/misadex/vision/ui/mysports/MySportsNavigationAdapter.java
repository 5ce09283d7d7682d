/*
 * Turns a list of navigation items into two kinds of rows, headers and clickable buttons, chosen
 * by each item's view type. The root view of each row is a TextView that holds the item's name. A
 * recycled row is reused only for an item of the same type, which the type count and type getters
 * make possible.
 */
package com.misadex.vision.ui.mysports;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.MySportsNavigationItem;

import com.misadex.vision.R;
import com.misadex.vision.ui.common.BaseListAdapter;
import com.misadex.vision.ui.common.CheckableRelativeLayout;

import java.util.List;

public class MySportsNavigationAdapter extends BaseListAdapter<MySportsNavigationItem>
{
    private LayoutInflater mInflater;

    public MySportsNavigationAdapter(Context context, List<MySportsNavigationItem> items)
    {
        super(items);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return super.getCount();
    }

    @Override
    public int getViewTypeCount()
    {
        // Must match the distinct values that getViewType returns, here 0 for headers and 1 for
        // buttons, since ListView expects types from 0 to count minus one.
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        return getItem(position).getViewType();
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Only button rows react to clicks; header rows are not selectable.
        return getItemViewType(position) == 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MySportsNavigationItem item = getItem(position);
        ViewHolder holder;
        if (convertView == null)
        {
            // Both layouts need a TextView root, because the name is set through a cast of the row
            // view.
            switch (getItem(position).getViewType())
            {
                case 0:
                    convertView = mInflater.inflate(R.layout.my_sports_navigation_header, parent, false);
                    ((TextView) convertView).setText(item.getName());
                    break;
                case 1:
                    convertView = mInflater.inflate(R.layout.my_sports_navigation_button, parent, false);
                    ((TextView) convertView).setText(item.getName());
                    break;
            }
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        ((TextView) convertView).setText(item.getName());
        return convertView;
    }

    private class ViewHolder
    {
        private CheckableRelativeLayout layout;
        private final TextView name;

        private ViewHolder(View view)
        {
            layout = (CheckableRelativeLayout) view.findViewById(R.id.layout);
            name = (TextView) view.findViewById(R.id.name);

        }
    }
}
