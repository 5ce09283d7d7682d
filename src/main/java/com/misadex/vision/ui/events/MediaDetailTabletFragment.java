/*
 * Shows the tablet detail pane for one media item: a metadata column beside a menu fragment, with
 * a poster image or a small picture-in-picture player on top. onCreateView attaches or reuses the
 * MediaDetailMenuFragment and passes it the playback mode from the arguments. onResume connects
 * the PipWrapper to the player view. updateMedia can only work once the view exists; it resizes
 * the metadata column, fills the texts, updates the menu and the activity's own views, and chooses
 * player or poster through showPipOrPreview. updateRecording relies on the media stored by the
 * last successful updateMedia.
 */
package com.misadex.vision.ui.events;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.DeviceRequest;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.MediaLabelsView;
import com.misadex.vision.ui.common.PeopleGridView;
import com.misadex.vision.ui.common.QLVTextFloatLabel;
import com.misadex.vision.ui.epg.MediaDetailMenuFragment;
import com.misadex.vision.ui.epg.MediaDetailUtils;
import com.misadex.vision.ui.player.PipWrapper;
import com.misadex.vision.ui.player.TelviNexPlayer;
import com.misadex.vision.ui.style.TypefaceSpan;
import com.misadex.vision.ui.style.Typefaces;
import com.misadex.vision.util.MediaUtil;

import java.util.List;

public class MediaDetailTabletFragment extends Fragment {

	private static final String TAG = MediaDetailTabletFragment.class.getSimpleName();
	
	private PipWrapper mPlayerWrapper;
	private NetworkImageView mPosterImage;
    private TelviNexPlayer mPlayer;
    /**
     * Last media accepted by updateMedia; it stays null until then, and updateRecording passes it
     * on unchanged.
     */
    private Media mMedia;
    private FrameLayout mMenuContainer;
    private MediaDetailMenuFragment mMediaDetailMenu;
    private RelativeLayout mDescContainer;
    /**
     * Stays 0 on a new instance when the arguments do not carry the playback key.
     */
    private int mPlaybackMode;
	
    /**
     * The mode goes into the arguments rather than a field, so it is still there when the
     * framework recreates the fragment from its arguments.
     */
    public static MediaDetailTabletFragment createInstance(int playbackMode) {
        MediaDetailTabletFragment fragment = new MediaDetailTabletFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ch.yuu.tv.PLAYBACK", playbackMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// commit() runs the transaction later, after the layout inflated below has been returned
    	// and attached, so R.id.menu_detail_container exists by the time the menu is added. A new
    	// menu fragment is only added when none is already attached to that container.
    	mMediaDetailMenu = (MediaDetailMenuFragment) getFragmentManager().findFragmentById(R.id.menu_detail_container);
    	if (mMediaDetailMenu == null) {
    		mMediaDetailMenu = new MediaDetailMenuFragment();
    		mMediaDetailMenu.setIsMediaDetailView();
    		getFragmentManager().beginTransaction().add(R.id.menu_detail_container, mMediaDetailMenu).commit();
    	} else {
    		mMediaDetailMenu.setIsMediaDetailView();
    	}
    	
    	// Without the key, the menu is never given a playback mode, and mPlaybackMode keeps its
    	// current value.
    	if ((getArguments() != null) && (getArguments().containsKey("ch.yuu.tv.PLAYBACK"))) {
	   		mPlaybackMode = getArguments().getInt("ch.yuu.tv.PLAYBACK");
	    	mMediaDetailMenu.setPlaybackMode(mPlaybackMode);
	   	}
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.media_detail_tablet_left_pager, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up on every resume. One PipWrapper is created on the first resume and
        // reused, so the player it drives keeps playing; onDestroy cancels it.
        mPosterImage = (NetworkImageView) getView().findViewById(R.id.poster_image);
        if (mPlayerWrapper == null)
            mPlayerWrapper = new PipWrapper((QLVActivity) getActivity(), TAG);
        mPlayer = (TelviNexPlayer) getView().findViewById(R.id.pip);
        // When buffering completes or the player reports an error, the poster is made visible
        // again; buffering start does nothing.
        mPlayerWrapper.setBufferingListener(new TelviNexPlayer.OnBufferingListener() {
            @Override
            public void onBufferingStart(TelviNexPlayer player) {
            }
            @Override
            public void onBufferingCompletion(TelviNexPlayer player) {
                showPreview();
            }
        });
        mPlayerWrapper.setErrorListener(new TelviNexPlayer.OnErrorListener() {
            @Override
            public void onError(TelviNexPlayer player, int what, int extra) {
                showPreview();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The wrapper is null when onResume never ran, for example when the fragment is destroyed
        // before it is resumed.
        if (mPlayerWrapper != null)
            mPlayerWrapper.cancel();
        super.onDestroy();
    }
    
    public MediaDetailMenuFragment getMediaDetailMenu() {
    	return mMediaDetailMenu;
    }

    
    /**
     * Nothing happens when m is null or the view has not been created yet; mMedia then keeps the
     * previous media.
     */
    public void updateMedia(Media m) {
        View rootView = getView();
        if (m != null && rootView != null) {
            this.mMedia = m;
            mDescContainer = (RelativeLayout) rootView.findViewById(R.id.metadata_container);
            mMenuContainer = (FrameLayout) rootView.findViewById(R.id.menu_detail_container);

            // The metadata column's width is the display width minus the menu container's
            // LayoutParams width. For example, a 1280 px display with a 400 px menu gives 880 px.
            // This assumes both containers sit in LinearLayouts and the menu has a fixed pixel
            // width.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mDescContainer.getLayoutParams();
            layoutParams.width = width - ((LinearLayout.LayoutParams) mMenuContainer.getLayoutParams()).width;
            mDescContainer.setLayoutParams(layoutParams);

            // Called before the texts are filled. It starts the poster load and may send a device
            // check whose answer arrives later.
            showPipOrPreview(mMedia);

            if (m.synopsis != null) {
                Log.d("EPGMediaDetailFragment", "Setting synopsis: " + m.synopsis);
                ((QLVTextFloatLabel) rootView.findViewById(R.id.description)).setText(m.synopsis);
            }

            StringBuilder category = new StringBuilder();
            StringBuilder duration = new StringBuilder();
            // Empty category or genre strings become null, so the joiner drops them. Category
            // "Movie" with genre "" gives "Movie", not "Movie, ".
            category.append(Joiner.on(", ").skipNulls().join(Strings.emptyToNull(mMedia.category), Strings.emptyToNull(mMedia.genre)));
            // The country is joined with the year by a space, and the year is used only when it is
            // above 0. The minute count comes from endsAt minus startsAt when both are set,
            // otherwise from getDurationInMinutes when duration is above 0, otherwise null goes
            // into the format. Times 20:15 to 21:45 give 90. getString always returns text, so
            // this line is never empty.
            duration.append(Joiner.on(", ").skipNulls().join(
                    Strings.emptyToNull(Joiner.on(" ").skipNulls().join(mMedia.country, mMedia.year > 0 ? Integer.valueOf(mMedia.year) : null)),
                    getString(R.string.event_duration, (mMedia.startsAt != null && mMedia.endsAt != null) ?
                            (Object) Long.valueOf((mMedia.endsAt.getMillis() - mMedia.startsAt.getMillis()) / DateUtils.MINUTE_IN_MILLIS) :
                            (mMedia.duration > 0 ? Integer.valueOf(mMedia.getDurationInMinutes()) : null))));

            SpannableStringBuilder informationBuilder = new SpannableStringBuilder();
            // The category line and the duration line go on separate lines, and an empty category
            // line is left out.
            informationBuilder.append(Joiner.on("\n").skipNulls().join(Strings.emptyToNull(category.toString()), Strings.emptyToNull(duration.toString())));
            ((TextView) rootView.findViewById(R.id.information)).setText(informationBuilder);

            TextView languagesAndAgeView = (TextView) rootView.findViewById(R.id.languages_and_age);
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            // currentStartIndex marks where the next bold label starts. Each block bolds from
            // there to the end of its label, then moves the index past its values. When languages
            // are empty, the index stays 0 for the subtitles label.
            int currentStartIndex = stringBuilder.length();
            List<String> captions;
            List<String> languages = MediaUtil.getAudioDisplayLanguages(mMedia);
            if (languages.size() > 0) {
                stringBuilder.append(getString(R.string.event_languages)).append(" ");
                stringBuilder.setSpan(new TypefaceSpan(Typefaces.getTypeface(getActivity(), R.string.font_bold)), currentStartIndex, stringBuilder.length(), 0);
                stringBuilder.append(Joiner.on(", ").join(languages));
                currentStartIndex = stringBuilder.length();
            }
            captions = MediaUtil.getCaptionDisplayLanguages(mMedia);
            if (captions.size() > 0) {
                stringBuilder.append("\n").append(getString(R.string.event_subtitles)).append(" ");
                stringBuilder.setSpan(new TypefaceSpan(Typefaces.getTypeface(getActivity(), R.string.font_bold)), currentStartIndex, stringBuilder.length(), 0);
                stringBuilder.append(Joiner.on(", ").join(captions));
                currentStartIndex = stringBuilder.length();
            }
            // A null or non-positive minimum age leaves the age line out.
            if (mMedia.minimumAge != null && mMedia.minimumAge > 0) {
                stringBuilder.append("\n").append(getString(R.string.movie_minimum_age)).append(" ");
                stringBuilder.setSpan(new TypefaceSpan(Typefaces.getTypeface(getActivity(), R.string.font_bold)), currentStartIndex, stringBuilder.length(), 0);
                stringBuilder.append(getString(R.string.from_years, mMedia.minimumAge));
            }
            languagesAndAgeView.setText(stringBuilder);
            // Without credits, both people grids keep whatever they showed for the previous media.
            if (mMedia.credits != null) {
                PeopleGridView view = (PeopleGridView) rootView.findViewById(R.id.actors_grid);
                view.setLabelId(R.id.actors_title);
                view.setPeople(mMedia.credits.actors);
    
                view = (PeopleGridView) rootView.findViewById(R.id.directors_grid);
                view.setLabelId(R.id.directors_title);
                view.setPeople(mMedia.credits.directors);
            }

            // The title, episode, time and label views below are looked up in the activity, not in
            // this fragment's view.
            mMediaDetailMenu.update(mMedia);
            ((TextView)getActivity().findViewById(R.id.title)).setText(m.name);
            // short_meta is only made visible here; this method never hides it again.
            if (mMedia.isEpisode()) {
                TextView episodeView = (TextView) getActivity().findViewById(R.id.short_meta);
                episodeView.setText(mMedia.getShortMeta().trim());
                episodeView.setVisibility(View.VISIBLE);
            }
            TextView timeInfoView = (TextView) getActivity().findViewById(R.id.time_information);
            // The time line is only written when startsAt and endsAt are set. It
            // shows the weekday, the date, and the start and end times.
            if (mMedia.startsAt != null && mMedia.endsAt != null) {
                timeInfoView.setText(new StringBuilder()
                        .append(mMedia.startsAt.toString("EE, dd.MM.YYYY, HH:mm"))
                        .append(" - ")
                        .append(mMedia.endsAt.toString("HH:mm")));
            }
            MediaLabelsView view = (MediaLabelsView) getActivity().findViewById(R.id.media_labels);
            view.setMedia(mMedia);
            view.setVisibility(View.VISIBLE);
            // Layout is requested again because the column width and the text lengths have
            // changed.
            getView().requestLayout();            
        }
    }
    
    /**
     * getView() must not be null here, so this may only be called after onCreateView. The label is
     * set only when the layout contains both views.
     */
    public void updateRecording(Recording.Group group) {
    	LinearLayout recordingContainer = (LinearLayout) getView().findViewById(R.id.recording_container);
    	TextView recordingTimeLabel = (TextView) getView().findViewById(R.id.media_label_recording);
    	
    	if ((recordingTimeLabel != null) && (recordingContainer != null))
    		MediaDetailUtils.setLabelForRecordingMedia(mMedia, group, mPlaybackMode, getActivity(), recordingTimeLabel, recordingContainer);    	
    }
    
    /**
     * The poster URL is set first in every case. Without a pip view nothing else changes. For
     * media airing now, playback is stopped and a device check decides between player and poster.
     * For any other media, the player is stopped and hidden and the poster is shown.
     */
    private void showPipOrPreview(final Media media) {
        if (media.posterUrl != null) {
            mPosterImage.setImageUrl(media.posterUrl, Traxis.getDefaultImageLoader());
        }
        if (mPlayer != null && media.isNow()) {
            final AuthContext<Profile> profile = AuthManager.getInstance().getProfileContext();
            // Current playback stops before the check, so the previous channel does not go on
            // playing while the request is pending.
            mPlayerWrapper.onHide();
            mPlayer.stop();
            // The request is queued under TAG. Both callbacks check isAdded because the answer can
            // arrive after the fragment has been detached. A failed check always falls back to the
            // poster.
            Traxis.add(new DeviceRequest.CheckRequest(profile, new Response.Listener<Void>() {
                @Override
                public void onResponse(Void response) {
                    if (isAdded()) {
                        if (LinearRules.allowPlayback(media.channel)) {
                            showPip(media);
                        } else {
                            showPreview();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.w(TAG, "device not registered - disable PiP player");
                    if (isAdded())
                        showPreview();
                }
            }), TAG);
        } else if (mPlayer != null) {
            mPlayerWrapper.onHide();
            mPlayer.stop();
            mPlayer.setVisibility(View.GONE);
            showPreview();
        }
    }

    /**
     * The poster is hidden so the player takes its place. The listeners set in onResume bring the
     * poster back on an error or when buffering completes.
     */
    private void showPip(Media media) {
        mPlayer.setVisibility(View.VISIBLE);
        mPlayerWrapper.setTelviNexPlayer(mPlayer);
        mPlayerWrapper.setChannel(media.channel);
        mPosterImage.setVisibility(View.GONE);
    }

    /**
     * Only the poster's visibility changes; a visible player is not hidden here.
     */
    private void showPreview() {
        mPosterImage.setVisibility(View.VISIBLE);
    }    
}
