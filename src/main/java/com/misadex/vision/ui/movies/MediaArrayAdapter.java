/*
 * Adapts a list of Media items to list rows using two view types. Header items get the header
 * layout; all others get the media layout with title, optional ranking, poster, product icons and
 * an availability label. The list passed to the constructor is used directly as the backing store,
 * so add() and outside changes to it appear after notifyDataSetChanged. Rows are recycled through
 * a ViewHolder kept in each view's tag. Section lookups go to an optional SectionIndexer, and rows
 * flagged as not yet loaded call the OnLoadMissingListener while they are bound.
 */
package com.misadex.vision.ui.movies;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.PosterUrlBuilder;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.common.MediaLabelsView;
import com.misadex.vision.ui.common.TimeUtils;
import com.misadex.vision.ui.recordings.RecordingsTextUtils;
import com.misadex.vision.util.MediaUtil;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class MediaArrayAdapter extends BaseAdapter implements SectionIndexer {

    private static final int VIEW_TYPE_MEDIA = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private int mResource;
    private int mHeaderResource;
    private LayoutInflater mInflater;
    /**
     * Shared with the caller, not copied, so edits to the caller's list are what this adapter
     * shows.
     */
    private List<Media> mCollection;
    private boolean mShowRanking = false;
    /**
     * When null, getSections returns an empty array and both position lookups return 0.
     */
    private SectionIndexer mIndexer;
    private OnLoadMissingListener mOnLoadMissingListener;
    private Context mContext;

    /**
     * Holds the child views found once per inflated row; labels stays null unless the row layout
     * is movie_item.
     */
    private class ViewHolder {
        public TextView title;
        public TextView ranking;
        public MediaLabelsView icons;
        public NetworkImageView poster;
        public TextView labels;
    }

    /**
     * Called from getView for a bound row carrying the not-loaded flag, with its position and the
     * adapter's backing list, so the implementation can fill that slot.
     */
    public interface OnLoadMissingListener {
        public void onLoadMissingItem(int position, List<Media> source);
    }

    /**
     * Uses R.layout.header_item as the header layout.
     */
    public MediaArrayAdapter(Context context, int resource, List<Media> mediaList) {
        this(context, resource, R.layout.header_item, mediaList);
    }

    /**
     * Starts with an empty growable list that add() appends to.
     */
    public MediaArrayAdapter(Context context, int resource) {
        this(context, resource, new ArrayList<Media>());
    }

    public MediaArrayAdapter(Context context, int resource, int headerResource, List<Media> mediaList) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mHeaderResource = headerResource;
        mCollection = mediaList;
    }

    public void setOnLoadMissingListener(OnLoadMissingListener listener) {
        mOnLoadMissingListener = listener;
    }

    public void setShowRanking(boolean value) {
        mShowRanking = value;
    }

    public SectionIndexer getIndexer() {
        return mIndexer;
    }

    public void setIndexer(SectionIndexer indexer) {
        mIndexer = indexer;
    }

    /**
     * The page number is not used; any loaded page triggers a full refresh.
     */
    public void notifyPageLoaded(int page) {
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        Media item = getItem(position);

        if (item.isHeader()) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_MEDIA;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return mCollection.size();
    }

    @Override
    public Media getItem(int position) {
        return mCollection.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when items are inserted before a row.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Media media = getItem(position);

        View view = inflateView(convertView, parent, media);

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(RecordingsTextUtils.formatEvent(media));

        if (!media.isHeader()) {
            // Ask the listener to load items that are not loaded yet
            if ((media.flags & 4) == 4 && mOnLoadMissingListener != null) {
                mOnLoadMissingListener.onLoadMissingItem(position, mCollection);
            }

            // Ranking is 1-based, so position 0 shows "1".
            if (mShowRanking) {
                holder.ranking.setVisibility(View.VISIBLE);
                holder.ranking.setText("" + (position + 1));
            } else {
                holder.ranking.setVisibility(View.GONE);
            }

            // The fallback image is shown while the poster loads and if loading fails.
            holder.poster.setDefaultImageResId(MediaUtil.getFallbackImageId(media, mContext));
            holder.poster.setErrorImageResId(MediaUtil.getFallbackImageId(media, mContext));
            String posterUrl = media.posterUrl;
            if (posterUrl != null) {
                // Large devices request a 360 px wide poster, others 200 px.
                final int width = AuthManager.getDevice().isLarge() ? 360 : 200;
                PosterUrlBuilder posterUrlBuilder = new PosterUrlBuilder(media.posterUrl).widthSize(width);
                holder.poster.setImageUrl(posterUrlBuilder.toUrl(), Traxis.getDefaultImageLoader());
            } else {
                // Clearing the URL keeps a recycled row from showing the previous item's poster.
                holder.poster.setImageUrl(null, null);
            }

            holder.icons.setMediaProductType(media);
            // labels is only looked up for the movie_item layout, so other layouts skip this
            // block.
            if (holder.labels != null) {
                String labels = null;
                DateTime now = DateTime.now();
                // The label is shown only when TimeUtils decides the last availability is worth
                // showing; otherwise the view is hidden, which also resets a recycled row.
                if (TimeUtils.showTimeBetween(now, media.getLastAvailability())) {
                    labels = TimeUtils.formatTimeBetween(now, media.getLastAvailability(), mContext);
                }

                if (labels != null) {
                    holder.labels.setText(labels);
                    holder.labels.setVisibility(View.VISIBLE);
                } else {
                    holder.labels.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }

    protected View inflateView(View convertView, ViewGroup parent, Media media) {
        View view = convertView;

        if (view == null) {
            if (media.isHeader()) {
                view = mInflater.inflate(mHeaderResource, parent, false);
            } else {
                view = mInflater.inflate(mResource, parent, false);
            }

            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.ranking = (TextView) view.findViewById(R.id.ranking);
            holder.icons = (MediaLabelsView) view.findViewById(R.id.icons);
            holder.poster = (NetworkImageView) view.findViewById(R.id.poster_image);
            // The choice depends on mResource, not on whether this row is a header.
            holder.labels = mResource != R.layout.movie_item ? null : (TextView) view.findViewById(R.id.media_labels);
            view.setTag(holder);
        }
        return view;
    }

    @Override
    public Object[] getSections() {
        if (mIndexer != null) {
            return mIndexer.getSections();
        } else {
            return new String[0];
        }
    }

    @Override
    public int getPositionForSection(int section) {
        if (mIndexer != null) {
            return mIndexer.getPositionForSection(section);
        } else {
            return 0;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        if (mIndexer != null) {
            return mIndexer.getSectionForPosition(position);
        } else {
            return 0;
        }
    }

    /**
     * Appends to the shared backing list and refreshes; synchronized serializes concurrent add
     * calls on this adapter.
     */
    public synchronized void add(Media mediaItem) {
        mCollection.add(mediaItem);
        notifyDataSetChanged();
    }
}
