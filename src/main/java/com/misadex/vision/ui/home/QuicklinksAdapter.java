/*
 * Feeds a GridView of quick links, each a Media stored at a fixed key in a SparseArray. Each put
 * method owns one key from 0 to 5, replaces what was there and notifies observers, so the grid
 * lists the filled keys in ascending key order. getView picks one of two layouts by link type
 * through createView, caches the children in a ViewHolder tag and sets texts, images and
 * visibilities per type. getViewTypeCount and getItemViewType stop rows of one layout from being
 * recycled for the other. createAdapters builds one empty adapter per home slot.
 */
package com.misadex.vision.ui.home;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MediaArray;
import ch.brironex.tv.data.utils.TraxisClock;

import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;
import com.misadex.vision.traxis.Traxis;

import org.joda.time.DateTimeZone;

public class QuicklinksAdapter extends BaseAdapter {

    /* ****************************************************************************************************************
     *
     * Constants
     *
     ****************************************************************************************************************/

    private static final int LAYOUT_ID = R.layout.home_quicklink_item;
    private static final int MY_SPORTS_LAYOUT_ID = R.layout.home_my_sports_quicklink_item;

    /* ****************************************************************************************************************
     *
     * Members
     *
     ****************************************************************************************************************/

    private final SparseArray<Media> mItems;
    private final LayoutInflater mInflater;

    /* ****************************************************************************************************************
     *
     * QuicklinksAdapter
     *
     ****************************************************************************************************************/

    private QuicklinksAdapter(final Context context) {

        // 10 is only an initial capacity; the put methods use just keys 0 to 5.
        this.mItems = new SparseArray<>(10);
        this.mInflater = LayoutInflater.from(context);

    }

    /* ****************************************************************************************************************
     *
     * Factory
     *
     ****************************************************************************************************************/

    public static SparseArray<QuicklinksAdapter> createAdapters(final Context context, final boolean isMySportsLinkVisible) {

       // There are four slots when the my-sports link is visible and two otherwise. A repeated
       // slot value would replace the earlier adapter in the SparseArray.
       final int[] slots = isMySportsLinkVisible
                                ? new int[] {2, HomeAdapter.SLOT_QUICKLINK01, HomeAdapter.SLOT_QUICKLINK02, HomeAdapter.SLOT_QUICKLINK_MY_SPORTS}
                                : new int[] {2, 20};

        final SparseArray<QuicklinksAdapter> adapters = new SparseArray<>(slots.length);
        for (final int slot : slots) {
            adapters.put(slot, new QuicklinksAdapter(context));
        }

        return adapters;

    }

    public static Media createTvGuideLink(final Context context) {

        final Media media = new Media(50, "com.misadex.vision.Media#QUICKLINK_TV_GUIDE", context.getString(R.string.home_link_tv_guide));
        // startsAt is today at 20:00:00.000 by the Traxis clock. withZoneRetainFields keeps those
        // fields but attaches the device's default zone. Example: 20:00 UTC becomes 20:00 in a
        // UTC+1 zone, one hour earlier as an instant.
        media.startsAt = TraxisClock.getInstance().getDateTime()
                .withTime(20, 0, 0, 0).withZoneRetainFields(DateTimeZone.getDefault());

        return media;

    }

    public static Media createCategoryLink(final int type, final MediaArray<?> mediaArray) {

        // The caller supplies the link type, and id and name are copied from the media array.
        return new Media(type, mediaArray.id, mediaArray.name);

    }

    /* ****************************************************************************************************************
     *
     * Public methods
     *
     ****************************************************************************************************************/

    public void clear() {
        // Unlike the put methods, this is not synchronized and does not notify observers.
        this.mItems.clear();
    }

    public synchronized void putMySports(final Media media) {
        // A second call replaces the earlier link at the same key. Because keys fix the order,
        // my-sports always precedes top-100, whatever order the calls come in.
        this.mItems.put(0, media);
        this.notifyDataSetChanged();
    }

    public synchronized void putMyClub(final Media media) {
        this.mItems.put(1, media);
        this.notifyDataSetChanged();
    }

    public synchronized void putLastChannel(final Media media) {
        this.mItems.put(2, media);
        this.notifyDataSetChanged();
    }

    public synchronized void putTvGuide(final Media media) {
        this.mItems.put(3, media);
        this.notifyDataSetChanged();
    }

    public synchronized void putWatchlist(final Media media) {
        this.mItems.put(4, media);
        this.notifyDataSetChanged();
    }

    public synchronized void putTop100(final Media media) {
        this.mItems.put(5, media);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts only filled keys: with keys 2 and 5 present, the count is 2.
        return this.mItems.size();
    }

    @Override
    public Media getItem(final int position) {
        // Position is an index into the key-sorted entries, not a key. With keys 2 and 5, position
        // 1 returns the key-5 link.
        return this.mItems.valueAt(position);
    }

    @Override
    public long getItemId(final int position) {
        // Hashed from the media id string, so id must be non-null for the stable ids claimed
        // below.
        return this.getItem(position).id.hashCode();
    }

    @Override
    public View getView(final int position, View row, final ViewGroup parent) {

        final Media item = getItem(position);
        // A recycled row already has this item's layout, because getItemViewType keeps the two
        // layouts apart.
        if (row == null) {
            row = createView(parent, item.type);
        }

        final ViewHolder viewHolder = (ViewHolder) row.getTag();
        switch (item.type) {
            // Needs item.channel to be non-null for the logo URL.
            case 1:
                //last watched
                viewHolder.heading.setVisibility(View.GONE);
                viewHolder.imageChannel.setVisibility(View.VISIBLE);
                viewHolder.imageChannel.setImageUrl(item.channel.posterUrl, Traxis.getDefaultImageLoader());
                viewHolder.imageTop100.setVisibility(View.GONE);
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.title.setText(R.string.home_last_watched);
                break;
            case 53:
                //my sports
                viewHolder.title.setText(item.name);
                viewHolder.imageTop100.setDefaultImageResId(R.drawable.my_sports_trophy);
                break;
            case 54:
                //my sports
                viewHolder.title.setText(item.name);
                viewHolder.imageTop100.setImageUrl(item.posterUrl, Traxis.getDefaultImageLoader());
                break;
            // Uses the bundled top-100 icon and clears the title padding.
            case 51:
                //top100
                viewHolder.heading.setVisibility(View.GONE);
                viewHolder.imageTop100.setDefaultImageResId(R.drawable.ic_top_100);
                viewHolder.imageTop100.setVisibility(View.VISIBLE);
                viewHolder.imageChannel.setVisibility(View.GONE);
                viewHolder.title.setText(item.name);
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.title.setPadding(0, 0, 0, 0);
                break;
            // Any other type, such as the TV guide link of type 50, shows only its name in the
            // heading.
            default:
                viewHolder.heading.setVisibility(View.VISIBLE);
                viewHolder.heading.setText(item.name);
                viewHolder.imageChannel.setVisibility(View.GONE);
                viewHolder.imageTop100.setVisibility(View.GONE);
                viewHolder.title.setVisibility(View.GONE);
                break;
        }

        return row;

    }

    private View createView(final ViewGroup parent, final int linkType) {

        // Types 53 and 54 get the my-sports layout, the same rule getItemViewType applies.
        final int layoutId = linkType == 53 || linkType == 54 ? MY_SPORTS_LAYOUT_ID : LAYOUT_ID;
        final View view = this.mInflater.inflate(layoutId, parent, false);
        view.setTag(new ViewHolder(
                (TextView) view.findViewById(R.id.heading),
                (TextView) view.findViewById(R.id.title),
                (NetworkImageView) view.findViewById(R.id.image_channel),
                (NetworkImageView) view.findViewById(R.id.image_top100)

        ));
        return view;

    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        final int linkType = this.getItem(position).type;
        // Returns 1 for the my-sports layout and 0 otherwise, the two types declared by
        // getViewTypeCount.
        return linkType == 53 || linkType == 54 ? 1 : 0;
    }

    /* ****************************************************************************************************************
     *
     * ViewHolder
     *
     ****************************************************************************************************************/

    private class ViewHolder {

        public final TextView heading;
        public final NetworkImageView imageTop100;
        public final NetworkImageView imageChannel;
        public final TextView title;

        /**
         * Argument order is title before the images, and channel image before top-100, matching
         * the call in createView.
         */
        public ViewHolder(final TextView heading, final TextView title, final NetworkImageView imageChannel, final NetworkImageView imageTop100) {
            this.heading = heading;
            this.title = title;
            this.imageChannel = imageChannel;
            this.imageTop100 = imageTop100;
        }

    }

}
