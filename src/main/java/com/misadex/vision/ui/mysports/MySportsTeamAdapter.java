/*
 * Adapter for a team picker that puts a made-up "no club" row ahead of the supplied teams and
 * marks one row with a check icon. Every position is shifted by one: position 0 is a new empty
 * team and position n maps to list item n-1. setSelected stores an adapter position and redraws
 * the rows. getChosenTeam resolves that position through the same shifted getItem.
 */
package com.misadex.vision.ui.mysports;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.MySportsTeam;

import com.android.volley.toolbox.NetworkImageView;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.common.BaseListAdapter;

import java.util.List;

public class MySportsTeamAdapter extends BaseListAdapter<MySportsTeam> {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Adapter position, counting the leading empty row, not an index into the team list, so 0
     * means the "none" row.
     */
    private Integer mChosenTeamIndex;

    public MySportsTeamAdapter(Context context, List<MySportsTeam> items) {
        super(items);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // One extra row for the leading empty entry; for example, 3 teams give a count of 4.
        return super.getCount() + 1;
    }

    @Override
    public MySportsTeam getItem(int position) {
        // Position 0 builds a new team with an empty name and logo on each call. Other positions
        // shift down, so position 2 returns list item 1.
        return position == 0 ? new MySportsTeam("", "") : super.getItem(position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.my_sports_team_selection_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MySportsTeam team = getItem(position);

        String name = team.getName();
        // This empty-name check is what shows the leading row as the "none" label. A real team
        // with an empty name would get the same label.
        if (Strings.isNullOrEmpty(name)) {
            holder.name.setText(R.string.my_sports_my_club_select_overlay_none_club);
        } else {
            holder.name.setText(name);
        }

        // Loads the typeface from the assets again for every row that is bound.
        holder.name.setTypeface(Typeface.createFromAsset(mContext.getAssets(), mContext.getResources().getString(R.string.font_semi_bold)));

        String logoUrl = team.getLogoUrl();
        // Visibility is set in both branches because a recycled row may still have the state of
        // another team.
        if (Strings.isNullOrEmpty(logoUrl)) {
            holder.logo.setVisibility(View.GONE);
        } else {
            holder.logo.setImageUrl(logoUrl, Traxis.getDefaultImageLoader());
            holder.logo.setVisibility(View.VISIBLE);
        }

        // Compared against the adapter position, so the check sits on the "none" row when the
        // chosen index is 0.
        if (position == mChosenTeamIndex) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void setSelected(int position) {
        mChosenTeamIndex = position;
        notifyDataSetChanged();
    }

    public MySportsTeam getChosenTeam() {
        // Gives the empty team when the chosen position is 0.
        return getItem(mChosenTeamIndex);
    }

    private class ViewHolder {
        private final TextView name;
        private final NetworkImageView logo;
        private final ImageView checkIcon;

        private ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
            logo = (NetworkImageView) view.findViewById(R.id.logo);
            checkIcon = (ImageView) view.findViewById(R.id.checked_icon);
        }
    }
}
