/*
 * A ListView adapter that shows each language string as a button row. A check icon is visible only
 * on the row whose position equals the list's checked item position. Rows are recycled, and their
 * child views are cached in a ViewHolder stored in the view tag.
 */
package com.misadex.vision.ui.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.misadex.vision.R;
import com.misadex.vision.ui.common.Button;

import java.util.List;

public class LanguageSelectAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Held by reference rather than copied; the count and the rows always reflect this list.
     */
    private List<String> mAvailableLanguages;

    private class ViewHolder {
        public Button button;
        public ImageView icon;

        public ViewHolder(Button button, ImageView icon) {
            this.button = button;
            this.icon = icon;
        }
    }

    public LanguageSelectAdapter(Context context, List<String> availableLanguages) {
        mContext = context;
        mAvailableLanguages = availableLanguages;
    }

    @Override
    public int getCount() {
        return mAvailableLanguages.size();
    }

    @Override
    public Object getItem(int position) {
        return mAvailableLanguages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item id is 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated and looked up only for new rows; a recycled row reuses the holder
        // kept in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.audio_item, parent, false);

            holder = new ViewHolder(
                    (Button) convertView.findViewById(R.id.button),
                    (ImageView) convertView.findViewById(R.id.checked_icon)
            );

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Stays -1 when there is no parent, so no row gets the icon; a non-null parent is cast to
        // ListView.
        int selected = -1;
        if (parent != null) {
            selected = ((ListView)parent).getCheckedItemPosition();
        }

        holder.button.setText(mAvailableLanguages.get(position));
        boolean isSelected = selected == position;
        // INVISIBLE keeps the icon's space, so text lines up on checked and unchecked rows alike.
        holder.icon.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }
}
