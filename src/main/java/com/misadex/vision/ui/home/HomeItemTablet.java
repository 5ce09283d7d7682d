/*
 * Turns one tablet home-screen cell into an Android view and a click action. Static factories map
 * a Media, Recording or QuicklinksAdapter onto a numeric item type and a slot. getView dispatches
 * on that type to a binder, which inflates a layout through createView, caches its child views in
 * a ViewHolder tag and fills in heading, poster, height ratio and labels. OnClickEvent dispatches
 * on the same type to start a player or detail activity through the stored Context. The
 * picture-in-picture and quicklink listeners are read while binding, so set them before getView.
 */
package com.misadex.vision.ui.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;

import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.traxis.PosterUrlBuilder;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.ui.common.MediaLabelsView;
import com.misadex.vision.ui.common.QLVDynamicHeightImageView;
import com.misadex.vision.ui.common.QLVNetworkImageView;
import com.misadex.vision.ui.common.ThemeService;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.movies.MovieDetailActivity;
import com.misadex.vision.ui.player.LivePlayerActivity;
import com.misadex.vision.ui.player.PvrPlayerActivity;
import com.misadex.vision.ui.player.TelviNexPlayer;
import com.misadex.vision.ui.player.VodPlayerActivity;
import com.misadex.vision.util.MediaUtil;

/**
 * compareTo orders cells by slot, ascending, so a sorted list follows slot order.
 */
public class HomeItemTablet extends HomeItem implements Comparable<HomeItemTablet> {

	private static final String TAG = HomeItemTablet.class.getSimpleName();

	private LayoutInflater mInflater;
	private Context mContext;

	/**
	 * Passed to every binder as the view to reuse; while it is null, each binder inflates a fresh
	 * view.
	 */
	private View mView;
	private HomeAdapter.OnPlayerListener mPlayerListener;
    /**
     * Handed to the quicklink grid each time that cell is bound, so a listener set later takes
     * effect only at the next getView.
     */
    private AdapterView.OnItemClickListener mQuicklinkClickListener;

	/**
	 * One listener is shared by every cell and holds no per-item state. It paints the theme's
	 * secondary color behind an image that has not loaded yet, then sets a fully transparent
	 * background once it loads.
	 */
	private static final QLVNetworkImageView.OnLoadListener sOnLoadListener = new QLVNetworkImageView.OnLoadListener()
	{

		@Override
		public void onNotLoadedYet(QLVNetworkImageView qlvNetworkImageView) {
			qlvNetworkImageView.setBackgroundColor(ThemeService.getInstance().getTheme().secondaryColor);

		}

		@Override
		public void onLoad(QLVNetworkImageView view) {
			view.setBackgroundColor(Color.argb(0, 0, 0, 0));
		}
	};

	/* ****************************************************************************************************************
	 *
	 * HomeItemTablet(s)
	 *
	 ****************************************************************************************************************/

	private HomeItemTablet(
			final int type,
			final String id,
			final String posterUrl,
			final String name,
            final String heading,
			final Media media,
			final Context context,
            final int slot
	)
	{

		super(type, id, posterUrl, name, heading, media, slot);
		this.mContext = context;
		this.mInflater = LayoutInflater.from(this.mContext);

	}

    private HomeItemTablet(
			final int type,
			final String id,
			final String posterUrl,
			final String name,
            final String heading,
			final Recording recording,
			final Context context,
            final int slot
	)
	{

		super(type, id, posterUrl, name, heading, recording, slot);
		this.mContext = context;
		this.mInflater = LayoutInflater.from(this.mContext);

	}

    private HomeItemTablet(
            final String heading,
            final QuicklinksAdapter adapter,
			final Context context,
            final int slot
	)
	{

		super(heading, adapter, slot);
		this.mContext = context;
		this.mInflater = LayoutInflater.from(this.mContext);

	}

    /* ****************************************************************************************************************
     *
     * Factories
     *
     ****************************************************************************************************************/

	public static HomeItemTablet createFromMedia(final String heading, final Media media, final Context context, final int slot)
	{

		// Media type 1 becomes item type 0, which is drawn as the default TV cell. Every other
		// media type becomes item type 1, the movie cell.
		final int type = media.type == 1
							? 0
							: 1;

		return new HomeItemTablet(type, media.id, media.posterUrl, media.name, heading, media, context, slot);

	}

    public static HomeItemTablet createPip(final String heading, final Media media, final Context context, final int slot)
	{
		// Id, poster and name come from media.channel, which must be non-null. The media itself is
		// kept because the click starts live playback of its channel.
		return new HomeItemTablet(2, media.channel.id, media.channel.posterUrl, media.channel.name, heading, media, context, slot);
	}

    public static HomeItemTablet createQuicklinks(final String heading, final QuicklinksAdapter adapter, final Context context, final int slot)
	{
		return new HomeItemTablet(heading, adapter, context, slot);
	}

    public static HomeItemTablet createFromEditorial(final Media media, final String heading, final Context context, final int slot)
	{
		// Example: media type 31 becomes item type 5, a trailer cell that plays a preview. Type 1
		// becomes 0 and type 2 becomes 1. Any other type, say 7, becomes 30, an image-only cell
		// that OnClickEvent ignores.
		switch (media.type)
		{
			case 31:
				return new HomeItemTablet(5, media.id, media.posterUrl, media.name, heading, media, context, slot);

			case 1:
				return new HomeItemTablet(0, media.id, media.posterUrl, media.name, heading, media, context, slot);

			case 2:
				return new HomeItemTablet(1, media.id, media.posterUrl, media.name, heading, media, context, slot);

			default:
				return new HomeItemTablet(30, media.id, media.posterUrl, media.name, heading, media, context, slot);
		}

	}

    public static HomeItemTablet createFromRecording(final String heading, final Recording recording, final Context context, final int slot)
	{

		// The poster comes from the first event, so the recording must have at least one event or
		// get(0) throws.
		return new HomeItemTablet(4, recording.id, recording.events.get(0).posterUrl, recording.name, heading, recording, context, slot);

	}

	/* ****************************************************************************************************************
	 *
	 * Public methods
	 *
	 ****************************************************************************************************************/

	@Override
	public int compareTo(HomeItemTablet another) {
		// Example: a slot-3 item compared with a slot-7 item gives -1, and equal slots give 0.
		return this.slot < another.slot ? -1 : (this.slot == another.slot ? 0 : 1);
	}

	public int getSlot() {
		return this.slot;
	}

    public void setOnQuicklinkItemClickListener(final AdapterView.OnItemClickListener listener)
    {
        this.mQuicklinkClickListener = listener;
    }

	public void setOnPlayerListener(final HomeAdapter.OnPlayerListener listener)
	{
		this.mPlayerListener = listener;
	}

    public View getView(LayoutInflater inflater, ViewGroup parent) // this layout inflater is not used
    {

		// Type 0, type 4 and any unlisted type fall through to the default TV cell.
		switch(type)
		{
			case 1: return this.getMovieView(mView, parent);
			case 2: return this.getPipView(mView, parent);
			case 3: return this.getQuicklinksView(mView, parent);
			case 5: return this.getTrailerView(mView, parent);
			case 30: return this.getImageView(mView, parent);
			default: return this.getDefaultView(mView, parent);
		}

    }

	/* ****************************************************************************************************************
	 *
	 * HomeItems Grid Cells
	 *
	 ****************************************************************************************************************/

	private View getTrailerView(final View convertView, final ViewGroup parent)
	{
		final View view;
		if (convertView == null) {
			final int layoutId = R.layout.home_trailer_item;
			view = createView(layoutId, parent);
		}
		else
		{
			view = convertView;
		}

		// do binding
		final ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.home_item_view);
		viewHolder.heading.setText(this.heading);
		viewHolder.image.setOnLoadListener(sOnLoadListener);
		viewHolder.image.setDefaultImageResId(R.drawable.fallback_image_video);
		viewHolder.image.setErrorImageResId(R.drawable.fallback_image_video);
		// A null or empty poster skips the request; unlike getDefaultView, this binder does not
		// reset the image URL.
		if (Strings.isNullOrEmpty(this.posterUrl) == false)
		{
			final String url = new PosterUrlBuilder(this.posterUrl)
					.mode(1).widthSize(360)
					.toUrl();
			viewHolder.image.setImageUrl(url, Traxis.getDefaultImageLoader());
		}

		viewHolder.image.setHeightRatio(1.4266666666666667);
		// Trailer cells always show the product-type labels.
		viewHolder.labels.setMediaProductType(this.media);
		viewHolder.labels.setVisibility(View.VISIBLE);

		return view;
	}

	private View getMovieView(final View convertView, final ViewGroup parent)
	{
		final View view;
		if (convertView == null)
		{
			// The layout is chosen only when inflating. The editorial VOD slot gets the right-hand
			// variant and every other slot gets the plain one.
			final int layoutId = slot == HomeAdapter.SLOT_EDITORIAL_VOD
									? R.layout.home_vod_item_right
									: R.layout.home_vod_item;
			view = createView(layoutId, parent);
		}
		else
		{
			view = convertView;
		}

		// do binding
		final ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.home_item_view);
		viewHolder.heading.setText(this.heading);
		viewHolder.image.setOnLoadListener(sOnLoadListener);
		viewHolder.image.setDefaultImageResId(R.drawable.fallback_image_video);
		viewHolder.image.setErrorImageResId(R.drawable.fallback_image_video);
		if (Strings.isNullOrEmpty(this.posterUrl) == false)
		{
			final String url = new PosterUrlBuilder(this.posterUrl)
					.mode(1).widthSize(360)
					.toUrl();
			viewHolder.image.setImageUrl(url, Traxis.getDefaultImageLoader());
		}

		viewHolder.image.setHeightRatio(1.4266666666666667);
		// setHdIcon reports whether it added an icon. INVISIBLE, unlike GONE, keeps the label
		// row's space in the layout.
		final boolean icons = viewHolder.labels.setHdIcon(media);
		viewHolder.labels.setVisibility(icons ? View.VISIBLE : View.INVISIBLE);
		viewHolder.heading.setAlpha(1.0f);
		viewHolder.playIcon.setVisibility(View.GONE);

		return view;
	}

	private View getImageView(final View convertView, final ViewGroup parent)
	{
        final View view;

        if (convertView == null)
        {
            view = createView(R.layout.home_tv_item, parent);
        }
        else
        {
            view = convertView;
        }

		// do binding
		final ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.home_item_view);
		viewHolder.image.setOnLoadListener(sOnLoadListener);

		// Image cells request poster mode 2 at width 360, like TV cells, but set no fallback
		// drawable.
		if (!Strings.isNullOrEmpty(this.posterUrl)
		)
		{
			final String url = new PosterUrlBuilder(this.posterUrl)
					.mode(2).widthSize(360)
					.toUrl();

			viewHolder.image.setImageUrl(url, Traxis.getDefaultImageLoader());
		}

		viewHolder.image.setHeightRatio(0.5610561056105611);
		viewHolder.heading.setVisibility(View.GONE);
		viewHolder.title.setVisibility(View.GONE);
		viewHolder.overlay.setVisibility(View.GONE);
		viewHolder.labels.setVisibility(View.GONE);

		return view;
	}
	private View getPipView(final View convertView, final ViewGroup parent)
	{

        final View view;

        if (convertView == null)
        {
            // Binding happens only on first inflation. A reused pip view keeps its old heading,
            // and its player is not handed to the listener again.
            view = createView(R.layout.home_pip_item, parent);

            // do binding
            final ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.home_item_view);
            viewHolder.heading.setText(this.heading);

			final TelviNexPlayer player = (TelviNexPlayer) view.findViewById(R.id.player);
			// The player is forwarded only when a listener is set and the layout actually contains
			// R.id.player.
			if (this.mPlayerListener != null && player != null)
			{
				this.mPlayerListener.onPlayer(player);
			}
        }
        else
        {
            view = convertView;
        }

        return view;

	}
	private View getDefaultView(final View convertView, final ViewGroup parent)
	{

		final View view;
		if (convertView == null) {
				view = createView(R.layout.home_tv_item, parent);
		}
		else
		{
			view = convertView;
		}

		// do binding
		final ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.home_item_view);
		viewHolder.image.setOnLoadListener(sOnLoadListener);

		// recordings without a media fall back to the TV image
		if (this.type == 4 && (this.media == null))
		{
			viewHolder.image.setDefaultImageResId(R.drawable.fallback_image_tv);
			viewHolder.image.setErrorImageResId(R.drawable.fallback_image_tv);
		}
		else
		{
			// Otherwise MediaUtil picks the fallback drawable from the media, and the same id
			// serves for both loading and error.
			viewHolder.image.setDefaultImageResId(MediaUtil.getFallbackImageId(this.media, mContext));
			viewHolder.image.setErrorImageResId(MediaUtil.getFallbackImageId(this.media, mContext));
		}

		if (Strings.isNullOrEmpty(this.posterUrl) == false)
		{
			final String url = new PosterUrlBuilder(this.posterUrl)
					.mode(2).widthSize(360)
					.toUrl();
			viewHolder.image.setImageUrl(url, Traxis.getDefaultImageLoader());
		}
		else {
			// Clearing the URL stops a reused view from keeping another item's poster request when
			// this item has none.
			viewHolder.image.setImageUrl(null, null);
		}

		viewHolder.heading.setText(this.heading);
		viewHolder.image.setHeightRatio(0.5610561056105611);
		viewHolder.title.setText(getTitleForTvEvent(this.mContext));
		viewHolder.heading.setVisibility(View.VISIBLE);
		viewHolder.title.setVisibility(View.VISIBLE);
		viewHolder.overlay.setVisibility(View.GONE);

		boolean icons = false;
		// Recording cells take the HD flag from their first event and always add the recording
		// icon, so their labels are always visible. Other cells show labels only when setHdIcon
		// added one.
		if (this.recording != null)
		{
			viewHolder.labels.setHdIcon(recording.events.get(0));
			viewHolder.labels.setRecordingIcon();
			icons = true;
		}
		else
		{
			icons = viewHolder.labels.setHdIcon(this.media);
		}
		viewHolder.labels.setVisibility(icons ? View.VISIBLE : View.INVISIBLE);

		return view;

	}

	private View getQuicklinksView(final View convertView, final ViewGroup parent)
	{
		View view = convertView;
        if (view == null) {
            try
			{
                final int layoutId = R.layout.home_quicklink_grid;
                view = createView(layoutId, parent);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error while creating quicklinks grid", e);
			}
        }

		// do binding
		final ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.home_item_view);

		// Adapter and listener are set on every bind, so a reused grid switches to this item's
		// adapter.
		final GridView grid = (GridView) view.findViewById(R.id.grid_view);
        grid.setAdapter(this.adapter);
		grid.setOnItemClickListener(this.mQuicklinkClickListener);

		viewHolder.heading.setText(this.heading);
		viewHolder.heading.setVisibility(View.GONE);
		return view;
	}

	private View createView(final int layoutId, final ViewGroup parent)
	{

		// With attachToRoot false, parent only supplies layout parameters and the view is not
		// added to it.
		final View view = mInflater.inflate(layoutId, parent, false);
		// Child views are looked up once and stored under R.id.home_item_view. An id a layout
		// lacks is stored as null.
		view.setTag(R.id.home_item_view, new ViewHolder(
				(TextView) view.findViewById(R.id.heading),
				(TextView) view.findViewById(R.id.title),
				(QLVDynamicHeightImageView) view.findViewById(R.id.image),
				(ImageView) view.findViewById(R.id.overlay),
				(MediaLabelsView) view.findViewById(R.id.media_labels),
				(ImageView) view.findViewById(R.id.play_icon)
		));
		// Tagging the item itself lets code holding only the view get back to it.
		view.setTag(R.id.home_item_media, this);

		return view;

	}

	/* ****************************************************************************************************************
	 *
	 * internal view holder
	 *
	 ****************************************************************************************************************/

	private class ViewHolder
	{

		public final TextView heading;
		public final TextView title;
		public final QLVDynamicHeightImageView image;
		public final ImageView overlay;
		public final MediaLabelsView labels;
		public final ImageView playIcon;

		public ViewHolder(final TextView heading, final TextView title, final QLVDynamicHeightImageView image, final ImageView overlay, final MediaLabelsView labels, final ImageView playIcon)
		{
			this.heading = heading;
			this.title = title;
			this.image = image;
			this.overlay = overlay;
			this.labels = labels;
			this.playIcon = playIcon;
		}

	}





	/* ******************************************************
	 *
	 * On Click
	 *
	 ****************************************************** */


	public void OnClickEvent() {

		// Item types 3 and 30 have no case, so clicks on quicklink and image-only cells do nothing
		// here.
		switch (this.type) {

			case 0:
				openMediaDetail();
				break;

			case 1:

				// Episodes go to kids SVoD playback; other movie cells open their detail page.
				if (this.media.isEpisode()) {

					openKidsSVoD();

				} else {
					openMediaDetail();
				}
				break;

			case 2:
				// The click is dropped quietly when LinearRules refuses playback of the channel.
				if (!LinearRules.allowPlayback(this.media.channel))
					return;

				mContext.startActivity(LivePlayerActivity.createIntent(this.media.channel, true));


				break;

			case 4:

				mContext.startActivity(PvrPlayerActivity.createIntent(this.recording));


				break;

			case 5:
				// A preview starts only when the media has content and that content is entitled;
				// otherwise nothing happens.
				if (this.media.content != null) {
					if (this.media.content.entitled) {
						final Intent intent = VodPlayerActivity.createPreviewIntent(this.media);
						mContext.startActivity(intent);

					}
				}
				break;
		}


	}

	private void openKidsSVoD() {
		// Playback uses the content id. Without entitlement the media id is logged and the click
		// is dropped.
		if (this.media.isEntitled()) {
			mContext.startActivity(VodPlayerActivity.createIntentForKidsSVod(this.media, this.media.content.id));

		} else {
			Log.e(TAG, "Invalid or not entitled content for kids SVoD, discarding:" + this.media.id);
		}
	}

	private void openMediaDetail() {
		// Media type 1 opens the media detail screen with the whole object, and other types open
		// the movie detail screen by id. Type 0 items always take the first branch, since both
		// factories give type 0 only to media of type 1.
		if (this.media.type == 1)
			mContext.startActivity(MediaDetailActivity.createIntent(this.media));
		else
			mContext.startActivity(MovieDetailActivity.createIntent(this.media.id));
	}



	public int getViewHeight(LayoutInflater inflater, ViewGroup parent) {
		// Returns a fixed 10 whatever arguments are passed.
		return 10;
	}
}
