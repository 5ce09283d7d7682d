/*
 * Feeds the home screen list from a slot-keyed store of HomeItem entries. Callers fill the store
 * with add, put or clear. Each of these, and setFilter, rebuilds the visible list: it copies items
 * in ascending slot order, drops those the filter excludes, moves the two editorial promotions to
 * fixed positions and then notifies the list. getView picks a binder by item type, and
 * getItemViewType maps types so that items sharing a layout also share recycled views. Slot
 * numbers live in static fields set by the constructor, so they follow whichever adapter was built
 * last.
 */
package com.misadex.vision.ui.home;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.PosterUrlBuilder;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.common.MediaLabelsView;
import com.misadex.vision.ui.common.QLVDynamicHeightImageView;
import com.misadex.vision.ui.common.QLVNetworkImageView;
import com.misadex.vision.ui.common.ThemeService;
import com.misadex.vision.ui.player.TelviNexPlayer;
import com.misadex.vision.util.MediaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeAdapter extends BaseAdapter {

    /**
     * Shared by every image binder. While an image is pending the cell shows the theme's secondary
     * colour, and once it loads the background turns fully transparent.
     */
    private static final QLVNetworkImageView.OnLoadListener sOnLoadListener =
            new QLVNetworkImageView.OnLoadListener() {
                @Override
                public void onLoad(QLVNetworkImageView image) {
                    image.setBackgroundColor(Color.argb(0, 0, 0, 0));
                }

                @Override
                public void onNotLoadedYet(QLVNetworkImageView image) {
                    image.setBackgroundColor(ThemeService.getInstance().getTheme().secondaryColor);
                }
            };

    /**
     * Slot fields without final are assigned in the constructor according to device size and hold
     * 0 until an adapter is created. The slot is the key in mItems, so its value also decides the
     * item's place in the list.
     */
    public static int SLOT_QUICKLINK_MY_SPORTS;
    public static int SLOT_LAST_CHANNEL;
    public static int SLOT_QUICKLINK01;
    public static int SLOT_QUICKLINK02;
    public static final int SLOT_RELATED_RECOMMENDATION = 101;
    public static final int SLOT_PREFERENCE_RECOMMENDATION = 102;
    public static final int SLOT_EDITORIAL = 103;
    public static int SLOT_TOP_LIST_YESTERDAY;
    public static int SLOT_TOP_LIST_LAST_WEEK;
    public static int SLOT_PREFERENCE_VOD;
    public static int SLOT_PREFERENCE_EVENT;
    public static int SLOT_RELATED_VOD;
    public static int SLOT_CONTINUE_WATCHING;
    public static int SLOT_EDITORIAL_VOD;
    public static int SLOT_EDITORIAL_PROMO01;
    public static int SLOT_EDITORIAL_PROMO02;
    public static int SLOT_EDITORIAL_FUTURE;
    public static int SLOT_EDITORIAL_TRAILER;
    public static int SLOT_UNWATCHED_RECORDING;

    public static final int SLOT_LINKS_FIRST = 10;
    public static final int SLOT_LINKS_SECOND = 15;
    /**
     * Also used by updateFilteredItems as the list index for the first promotion.
     */
    public static final int SLOT_LINKS_FILTERS = 2;
    public static final int SLOT_LINKS_ALL = 20;

    /**
     * setFilter compares against the last two values only, so any other value, including
     * FILTER_NONE, shows every item.
     */
    public static final int FILTER_NONE = 0;
    public static final int FILTER_RECOMMENDATIONS = 10;
    public static final int FILTER_QUICKLINKS = 20;

    /**
     * Every value returned by getItemViewType must lie in 0..TYPES_COUNT-1, which covers
     * HomeItem.TV through HomeItem.TRAILER and TYPE_EDITORIAL_VOD.
     */
    private static final int TYPES_COUNT = 7;
    /**
     * Extra view type for movies in the editorial VOD slot, which inflate a different layout from
     * other movies.
     */
    private static final int TYPE_EDITORIAL_VOD = 6;
    // Position of the second promotion in the visible list
    private static final int FIXED_SLOT_INDEX_2 = AuthManager.getDevice().isLarge() ? 9 : 8;

    private final Context mContext;
    private final boolean mIsLarge;
    private final LayoutInflater mInflater;
    /**
     * Items keyed by slot. SparseArray keeps keys sorted, so iterating by index yields slot order.
     * Access is guarded by locking on this array.
     */
    private final SparseArray<HomeItem> mItems;
    /**
     * Filtered, ordered snapshot read by getCount, getItem and getView. Only updateFilteredItems
     * rebuilds it.
     */
    private final List<HomeItem> mVisibleItems;

    private int mFilter = FILTER_NONE;
    private OnPlayerListener mPlayerListener;
    private AdapterView.OnItemClickListener mQuicklinkClickListener;

    public HomeAdapter(Context context, boolean isLarge) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItems = new SparseArray<HomeItem>(30);
        mVisibleItems = Collections.synchronizedList(new ArrayList<HomeItem>(30));
        mIsLarge = isLarge;
        // Large devices number all sixteen slots from 1 to 16. Small devices put the quicklink and
        // last-channel slots at 101 to 104, above the twelve slots numbered 1 to 12, so the sorted
        // key order shows them after those. These are static writes, so an adapter built later
        // with the other size changes the slots that every instance sees.
        if (mIsLarge) {
            SLOT_LAST_CHANNEL = 1;
            SLOT_CONTINUE_WATCHING = 2;
            SLOT_EDITORIAL_PROMO01 = 3;
            SLOT_EDITORIAL_TRAILER = 4;
            SLOT_PREFERENCE_VOD = 5;
            SLOT_QUICKLINK_MY_SPORTS = 6;
            SLOT_TOP_LIST_YESTERDAY = 7;
            SLOT_QUICKLINK01 = 8;
            SLOT_QUICKLINK02 = 9;
            SLOT_EDITORIAL_FUTURE = 10;
            SLOT_RELATED_VOD = 11;
            SLOT_EDITORIAL_PROMO02 = 12;
            SLOT_PREFERENCE_EVENT = 13;
            SLOT_EDITORIAL_VOD = 14;
            SLOT_TOP_LIST_LAST_WEEK = 15;
            SLOT_UNWATCHED_RECORDING = 16;
        } else {
            SLOT_QUICKLINK_MY_SPORTS = 101;
            SLOT_LAST_CHANNEL = 102;
            SLOT_QUICKLINK01 = 103;
            SLOT_QUICKLINK02 = 104;

            SLOT_CONTINUE_WATCHING = 1;
            SLOT_EDITORIAL_TRAILER = 2;
            SLOT_EDITORIAL_PROMO01 = 3;
            SLOT_PREFERENCE_VOD = 4;
            SLOT_TOP_LIST_YESTERDAY = 5;
            SLOT_EDITORIAL_FUTURE = 6;

            SLOT_RELATED_VOD = 7;
            SLOT_PREFERENCE_EVENT = 8;
            SLOT_EDITORIAL_PROMO02 = 9;
            SLOT_EDITORIAL_VOD = 10;
            SLOT_TOP_LIST_LAST_WEEK = 11;
            SLOT_UNWATCHED_RECORDING = 12;
        }
    }

    /**
     * Maps a slot to the mItems keys it may occupy. The only key returned is the slot itself, so
     * add and put store each item under its slot number.
     */
    protected static int[] slotToIndicies(int slot, boolean isLarge) {
        return new int[]{slot};
    }

    public void setOnQuicklinkItemClickListener(AdapterView.OnItemClickListener listener) {
        mQuicklinkClickListener = listener;
    }

    public void setOnPlayerListener(OnPlayerListener listener) {
        mPlayerListener = listener;
    }

    public void clear() {
        synchronized (mItems) {
            mItems.clear();
        }
        updateFilteredItems();
    }

    /**
     * Stores the item only if its slot key is free, so the first item added for a slot wins and
     * later ones are dropped. Use put to replace an item.
     */
    public void add(HomeItem item) {
        int[] indicies = HomeAdapter.slotToIndicies(item.slot, mIsLarge);
        synchronized (mItems) {
            for (int index : indicies) {
                if (mItems.get(index) == null) {
                    mItems.put(index, item);
                    break;
                }
            }
        }
        updateFilteredItems();
    }

    /**
     * Stores the item under the first key for the given slot and replaces any item there. The slot
     * argument, not item.slot, picks the key.
     */
    public void put(HomeItem item, int slot) {
        int[] indicies = HomeAdapter.slotToIndicies(slot, mIsLarge);
        synchronized (mItems) {
            mItems.put(indicies[0], item);
        }
        updateFilteredItems();
    }

    public void setFilter(int filter) {
        mFilter = filter;
        updateFilteredItems();
    }

    @Override
    public int getViewTypeCount() {
        return TYPES_COUNT;
    }

    /**
     * Ids come from HomeItem.hashCode, which uses the item id when present and the object identity
     * otherwise.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getCount() {
        return mVisibleItems.size();
    }

    /**
     * Keeps every result inside 0..TYPES_COUNT-1. PROMOTION (30) would be out of range, so it and
     * RECORDING reuse TV's type, which matches the home_tv_item layout both get from getView. A
     * null item means a position outside the list.
     */
    @Override
    public int getItemViewType(int position) {
        final HomeItem item = getItem(position);
        if (item == null || item.type == HomeItem.PROMOTION) {
            return HomeItem.TV;
        } else if (item.type == HomeItem.RECORDING) {
            return HomeItem.TV;
        } else if (item.type == HomeItem.MOVIE && item.slot == SLOT_EDITORIAL_VOD) {
            return TYPE_EDITORIAL_VOD;
        }

        return item.type;
    }

    /**
     * Returns null for positions outside the visible list instead of throwing.
     */
    @Override
    public HomeItem getItem(int position) {
        if (position >= 0 && position < mVisibleItems.size()) {
            return mVisibleItems.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        final HomeItem item = getItem(position);
        if (item == null) {
            return 0;
        }

        return item.hashCode();
    }

    /**
     * RECORDING and any type not listed fall through to the default TV binder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HomeItem item = getItem(position);

        switch (item.type) {
            default:
            case HomeItem.TV:
                return getDefaultView(item, convertView, parent);
            case HomeItem.PROMOTION:
                return getImageView(item, convertView, parent);
            case HomeItem.MOVIE:
                return getMovieView(item, convertView, parent);
            case HomeItem.PIP:
                return getPipView(item, convertView, parent);
            case HomeItem.QUICKLINKS:
                return getQuicklinksView(item, convertView, parent);
            case HomeItem.TRAILER:
                return getTrailerView(item, convertView, parent);
        }
    }

    /**
     * Trailer cells use a portrait poster. The URL asks PosterUrlBuilder for mode 1 at width 360,
     * and the image height is set to about 1.43 times its width. Labels always stay visible and
     * show the media product type.
     */
    private View getTrailerView(HomeItem item, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createView(R.layout.home_trailer_item, parent);
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.heading.setText(item.heading);
        holder.image.setOnLoadListener(sOnLoadListener);
        holder.image.setDefaultImageResId(R.drawable.fallback_image_video);
        holder.image.setErrorImageResId(R.drawable.fallback_image_video);
        if (!Strings.isNullOrEmpty(item.posterUrl)) {
            final String posterUrl = new PosterUrlBuilder(item.posterUrl)
                    .mode(1)
                    .widthSize(360)
                    .toUrl();

            holder.image.setImageUrl(posterUrl, Traxis.getDefaultImageLoader());
        } else {
            // An empty or missing poster URL passes null, so no poster URL is built for this cell.
            holder.image.setImageUrl(null, null);
        }
        holder.image.setHeightRatio(1.4266666666666667);
        holder.labels.setMediaProductType(item.media);
        holder.labels.setVisibility(View.VISIBLE);

        return view;
    }

    private View getMovieView(HomeItem item, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The layout is picked only when inflating. getItemViewType gives the editorial VOD
            // slot its own view type, so a recycled view already has the matching layout.
            int layoutResId = (item.slot == SLOT_EDITORIAL_VOD)
                    ? R.layout.home_vod_item_right
                    : R.layout.home_vod_item;
            view = createView(layoutResId, parent);
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.heading.setText(item.heading);
        holder.image.setOnLoadListener(sOnLoadListener);
        holder.image.setDefaultImageResId(R.drawable.fallback_image_video);
        holder.image.setErrorImageResId(R.drawable.fallback_image_video);
        if (!Strings.isNullOrEmpty(item.posterUrl)) {
            final String posterUrl = new PosterUrlBuilder(item.posterUrl)
                    .mode(1)
                    .widthSize(360)
                    .toUrl();

            holder.image.setImageUrl(posterUrl, Traxis.getDefaultImageLoader());
        } else {
            holder.image.setImageUrl(null, null);
        }
        holder.image.setHeightRatio(1.4266666666666667);
        // Labels show only when setHdIcon reports an HD icon. INVISIBLE, unlike GONE, keeps their
        // space in the layout.
        final boolean hasHd = holder.labels.setHdIcon(item.media);
        holder.labels.setVisibility(hasHd ? View.VISIBLE : View.INVISIBLE);
        // Alpha and the play icon are reset on every bind because the view may be recycled from
        // another movie cell.
        holder.heading.setAlpha(1);
        holder.playIcon.setVisibility(View.GONE);

        return view;
    }

    /**
     * Binds promotions into the TV layout as a bare wide image, about 0.56 of its width in height,
     * with heading, title and labels hidden. getDefaultView shows them again, which is needed
     * because both binders share the TV view type and recycle each other's views.
     */
    private View getImageView(HomeItem item, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createView(R.layout.home_tv_item, parent);
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.image.setOnLoadListener(sOnLoadListener);
        // The fallback drawable is chosen by MediaUtil from the item's media.
        holder.image.setDefaultImageResId(MediaUtil.getFallbackImageId(item.media, mContext));
        holder.image.setErrorImageResId(MediaUtil.getFallbackImageId(item.media, mContext));
        if (!Strings.isNullOrEmpty(item.posterUrl)) {
            final String posterUrl = new PosterUrlBuilder(item.posterUrl)
                    .mode(2)
                    .widthSize(360)
                    .toUrl();

            holder.image.setImageUrl(posterUrl, Traxis.getDefaultImageLoader());
        } else {
            holder.image.setImageUrl(null, null);
        }
        holder.image.setHeightRatio(0.5610561056105611);
        holder.heading.setVisibility(View.GONE);
        holder.title.setVisibility(View.GONE);
        holder.overlay.setVisibility(item.type == HomeItem.TRAILER ? View.VISIBLE : View.GONE);
        holder.labels.setVisibility(View.GONE);
        return view;
    }

    /**
     * Heading text and player hookup happen only when the layout is inflated. A recycled PIP view
     * is returned unchanged, so the listener gets each new player once, and only if the listener
     * was set before that view was created.
     */
    private View getPipView(HomeItem item, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createView(R.layout.home_pip_item, parent);
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.heading.setText(item.heading);

            TelviNexPlayer player = (TelviNexPlayer) view.findViewById(R.id.player);
            if (mPlayerListener != null && player != null) {
                mPlayerListener.onPlayer(player);
            }
        }

        return view;
    }

    /**
     * The nested grid gets the item's own QuicklinksAdapter and the shared click listener on every
     * bind, so a recycled grid shows the current item's links. The heading text is set but kept
     * hidden.
     */
    private View getQuicklinksView(HomeItem item, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createView(R.layout.home_quicklink_grid, parent);
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        GridView grid = (GridView) view.findViewById(R.id.grid_view);
        grid.setAdapter(item.adapter);
        grid.setOnItemClickListener(mQuicklinkClickListener);
        holder.heading.setText(item.heading);
        holder.heading.setVisibility(View.GONE);

        return view;
    }

    /**
     * Binds TV items, recordings and unknown types. Recordings built by
     * HomeItem.createFromRecording have no media, so they get the TV fallback image directly
     * instead of asking MediaUtil.
     */
    private View getDefaultView(HomeItem item, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createView(R.layout.home_tv_item, parent);
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.image.setOnLoadListener(sOnLoadListener);
        if (item.type == HomeItem.RECORDING && item.media == null) {
            holder.image.setDefaultImageResId(R.drawable.fallback_image_tv);
            holder.image.setErrorImageResId(R.drawable.fallback_image_tv);
        } else {
            holder.image.setDefaultImageResId(MediaUtil.getFallbackImageId(item.media, mContext));
            holder.image.setErrorImageResId(MediaUtil.getFallbackImageId(item.media, mContext));
        }
        if (!Strings.isNullOrEmpty(item.posterUrl)) {
            final String posterUrl = new PosterUrlBuilder(item.posterUrl)
                    .mode(2)
                    .widthSize(360)
                    .toUrl();

            holder.image.setImageUrl(posterUrl, Traxis.getDefaultImageLoader());
        } else {
            holder.image.setImageUrl(null, null);
        }
        holder.heading.setText(item.heading);
        holder.image.setHeightRatio(0.5610561056105611);
        holder.title.setText(item.getTitleForTvEvent(mContext));
        final boolean hasHd;
        // For recordings, the HD icon comes from the first recorded event and a recording icon is
        // added.
        if (item.recording != null) {
            holder.labels.setHdIcon(item.recording.events.get(0));
            holder.labels.setRecordingIcon();
            // Recordings always show their labels
            hasHd = true;
        } else {
            hasHd = holder.labels.setHdIcon(item.media);
        }
        holder.labels.setVisibility(hasHd ? View.VISIBLE : View.INVISIBLE);
        // Heading, title and overlay are reset because the view may come from getImageView, which
        // hides them.
        holder.heading.setVisibility(View.VISIBLE);
        holder.title.setVisibility(View.VISIBLE);
        holder.overlay.setVisibility(View.GONE);

        return view;
    }

    /**
     * Every layout gets the same ViewHolder. A holder field is null when the inflated layout lacks
     * that id.
     */
    private View createView(int layoutResId, ViewGroup parent) {
        View view = mInflater.inflate(layoutResId, parent, false);
        view.setTag(new ViewHolder(
                (TextView) view.findViewById(R.id.heading),
                (TextView) view.findViewById(R.id.title),
                (QLVDynamicHeightImageView) view.findViewById(R.id.image),
                (ImageView) view.findViewById(R.id.overlay),
                (MediaLabelsView) view.findViewById(R.id.media_labels),
                (ImageView) view.findViewById(R.id.play_icon)
        ));
        return view;
    }

    /**
     * Synchronized on the adapter so two rebuilds cannot interleave on mVisibleItems. The store is
     * copied under its own lock first, so filtering runs without holding that lock.
     */
    private synchronized void updateFilteredItems() {
        mVisibleItems.clear();
        HomeItem promotions01 = null, promotions02 = null;

        final List<HomeItem> items = new ArrayList<HomeItem>();
        synchronized (mItems) {
            for (int i = 0; i < mItems.size(); i++) {
                items.add(mItems.valueAt(i));
            }
        }

        for (final HomeItem item : items) {
            // The recommendations filter and the unfiltered view both hold back the two promotion
            // slots for placement below. The recommendations filter also drops quicklink items.
            if (mFilter == FILTER_RECOMMENDATIONS) {
                if (item.type == HomeItem.QUICKLINKS) {
                    continue;
                } else if (item.slot == SLOT_EDITORIAL_PROMO01) {
                    promotions01 = item;
                } else if (item.slot == SLOT_EDITORIAL_PROMO02) {
                    promotions02 = item;
                } else {
                    mVisibleItems.add(item);
                }
            } else if (mFilter == FILTER_QUICKLINKS) {
                if (item.type == HomeItem.QUICKLINKS) {
                    mVisibleItems.add(item);
                }
            } else {
                if (item.slot == SLOT_EDITORIAL_PROMO01) {
                    promotions01 = item;
                } else if (item.slot == SLOT_EDITORIAL_PROMO02) {
                    promotions02 = item;
                } else {
                    mVisibleItems.add(item);
                }
            }
        }

        // Promotions are placed at fixed positions, or at the end if the list is too short
        if (promotions02 != null) {
            // Example on a large device, where the index is 9, with twelve other items: promotion
            // 2 goes to index 9. With nine or fewer other items it is appended instead.
            if (mVisibleItems.size() > FIXED_SLOT_INDEX_2) {
                mVisibleItems.remove(promotions02);
                mVisibleItems.add(FIXED_SLOT_INDEX_2, promotions02);
            } else {
                mVisibleItems.remove(promotions02);
                mVisibleItems.add(promotions02);
            }
        }

        // Promotion 1 goes to index 2 and shifts promotion 2 down one place, so in the example
        // above promotion 2 ends at index 10. With two or fewer entries, promotion 2 (if present)
        // was appended and is last, so inserting at size minus one puts promotion 1 just before
        // it. With one other item that gives item, promotion 1, promotion 2.
        if (promotions01 != null) {
            if (mVisibleItems.size() > SLOT_LINKS_FILTERS) {
                mVisibleItems.remove(promotions01);
                mVisibleItems.add(SLOT_LINKS_FILTERS, promotions01);
            } else {
                mVisibleItems.remove(promotions01);
                mVisibleItems.add(mVisibleItems.size() - ((promotions02 != null) ? 1 : 0), promotions01);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Caches a cell's child views in the view's tag, so binders skip findViewById on recycled
     * views.
     */
    private class ViewHolder {
        public final TextView heading;
        public final TextView title;
        public final QLVDynamicHeightImageView image;
        public final ImageView playIcon;
        public final MediaLabelsView labels;
        public final ImageView overlay;

        public ViewHolder(TextView heading,
                          TextView title,
                          QLVDynamicHeightImageView image,
                          ImageView overlay,
                          MediaLabelsView labels,
                          ImageView playIcon) {
            this.heading = heading;
            this.title = title;
            this.image = image;
            this.overlay = overlay;
            this.labels = labels;
            this.playIcon = playIcon;
        }
    }

    /**
     * Receives each PIP player once, when its cell is first inflated.
     */
    public interface OnPlayerListener {
        void onPlayer(TelviNexPlayer player);
    }
}
