/*
 * Renders an EPG event's details and its single action button inside MediaDetailActivity.
 * updateMedia fills in the poster, synopsis, channel logo or name, title and times, a comma-joined
 * info line, a languages and age block with bold labels, the credits grids and, when the layout
 * has a slot for it, a recommendations child fragment. The activity calls updateMedia again as
 * data arrives, so it can run several times for one event. updateRecording is reached from the
 * activity and from the menu fragment as a RecordingListener. From the playback mode, the channel
 * flags, the playback rules and the recording state, it decides whether the button plays, records,
 * deletes or is hidden. Both methods look up views through getView(), so the fragment's view must
 * exist when they are called.
 */
package com.misadex.vision.ui.epg;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.traxis.rules.RecordRules;
import com.misadex.vision.ui.common.MediaLabelsView;
import com.misadex.vision.ui.common.PeopleGridView;
import com.misadex.vision.ui.common.QLVActivityIndicator;
import com.misadex.vision.ui.common.QLVTextFloatLabel;
import com.misadex.vision.ui.events.TitleRecommendationsFragment;
import com.misadex.vision.ui.style.TypefaceSpan;
import com.misadex.vision.ui.style.Typefaces;
import com.misadex.vision.util.MediaUtil;

import java.util.List;

public class MediaDetailFragment extends Fragment implements MediaDetailMenuFragment.RecordingListener {
  private static final String TAG_RECOMMENDATIONS = "recommendations";
  /**
   * Set by the host activity from the intent before any update. A value of 1 switches
   * updateRecording to the recording-only branch; any other value uses the live playback rules.
   */
  private int mPlaybackMode = 0;
  private QLVActivityIndicator mActivityIndicator;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.epg_media_detail_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Cached here because the activity calls show and hide, including from onStop and onRestart,
    // without a view lookup.
    mActivityIndicator = (QLVActivityIndicator) view.findViewById(R.id.activity_indicator);
  }

  public void setPlaybackMode(int playbackMode) {
    mPlaybackMode = playbackMode;
  }

  public void showActivityIndicator() {
    mActivityIndicator.show();
  }

  public void hideActivityIndicator() {
    mActivityIndicator.hide();
  }

  public void updateMedia(@NonNull final Media media) {
    QLVTextFloatLabel descriptionView = (QLVTextFloatLabel) getView().findViewById(R.id.description);
    // With no poster URL the image is hidden rather than left stale, since updateMedia may run
    // again on the same view.
    if (media.posterUrl != null) {
      @NonNull ImageLoader posterLoader = Traxis.getDefaultImageLoader();
      descriptionView.setImageUrl(media.posterUrl, posterLoader);
      descriptionView.setImageVisibility(View.VISIBLE);
    } else {
      descriptionView.setImageVisibility(View.GONE);
    }

    // A null synopsis leaves the previous text in place.
    if (media.synopsis != null) {
      Log.d("EPGMediaDetailFragment", "Setting synopsis: " + media.synopsis);
      descriptionView.setText(media.synopsis);
    }

    if (media.channel != null) {
      NetworkImageView channelLogoView = (NetworkImageView)getView().findViewById(R.id.channel_logo);
      TextView channelName = (TextView)getView().findViewById(R.id.channel_name);
      // A logo takes precedence over the name. A channel with neither leaves both views as they
      // were.
      if (media.channel.hasPoster()) {
        channelLogoView.setImageUrl(media.channel.posterUrl, Traxis.getDefaultImageLoader());
        channelLogoView.setVisibility(View.VISIBLE);
        channelName.setVisibility(View.GONE);
      } else if (media.channel.name != null) {
        channelName.setText(media.channel.name);
        channelName.setVisibility(View.VISIBLE);
        channelLogoView.setVisibility(View.GONE);
      }
    }

    TextView titleView = (TextView)getView().findViewById(R.id.title);
    titleView.setText(media.name);

    // The short meta is shown only for episodes and is not hidden again here.
    if (media.isEpisode()) {
      TextView shortMetaView = (TextView)getView().findViewById(R.id.short_meta);
      shortMetaView.setText(media.getShortMeta().trim());
      shortMetaView.setVisibility(View.VISIBLE);
    }

    TextView timeInformationView = (TextView) getView().findViewById(R.id.time_information);
    // Times are written only when there is an end time, and the start is then assumed to be
    // present. The output reads weekday, date and start time, then a dash and the end time, e.g.
    // ending in 20:15 - 21:45.
    if (media.endsAt != null) {
      timeInformationView.setText(media.startsAt.toString("EE, dd.MM.YYYY, HH:mm") + " - " +
          media.endsAt.toString("HH:mm"));
    }

    MediaLabelsView labels = (MediaLabelsView)getView().findViewById(R.id.media_labels);
    labels.setMedia(media);

    TextView infoView = (TextView)getView().findViewById(R.id.information);
    // emptyToNull turns blank fields into null, so skipNulls drops them instead of leaving empty
    // entries between commas. Country and year are joined with a space, and the year is included
    // only when positive, so CH and 2010 give CH 2010. The duration comes from endsAt minus
    // startsAt in whole minutes (5,400,000 ms / 60000 = 90); otherwise it comes from
    // getDurationInMinutes when duration is positive. getString always returns a string, so the
    // duration entry is always in the list.
    SpannableStringBuilder builder = new SpannableStringBuilder();
    builder.append(Joiner.on(", ").skipNulls().join(
        Strings.emptyToNull(media.category),
        Strings.emptyToNull(media.genre),
        Strings.emptyToNull(
            Joiner.on(" ").skipNulls().join(
                media.country,
                media.year > 0 ? media.year : null)),
        getString(R.string.event_duration, (media.startsAt != null && media.endsAt != null ?
            (Object) ((media.endsAt.getMillis() - media.startsAt.getMillis()) / 60000) :
            media.duration > 0 ? media.getDurationInMinutes() : null))
    ));
    infoView.setText(builder);

    TextView languagesAndAgeView = (TextView) getView().findViewById(R.id.languages_and_age);
    final SpannableStringBuilder languagesAndAgeBuilder = new SpannableStringBuilder();
    // Tracks where each label starts, so each bold span covers only the label and its trailing
    // space, not the values after it. After the audio line it moves to the builder's end, so the
    // subtitles span starts at its newline.
    int builderLengthBeforeAppend = languagesAndAgeBuilder.length();
    List<String> audioLanguages = MediaUtil.getAudioDisplayLanguages(media);
    if (audioLanguages.size() > 0) {
      languagesAndAgeBuilder
          .append(getString(R.string.event_languages)).append(" ");
      languagesAndAgeBuilder.setSpan(new TypefaceSpan(Typefaces.getTypeface(getActivity(), R.string.font_bold)),
          builderLengthBeforeAppend, languagesAndAgeBuilder.length(), 0);
      languagesAndAgeBuilder.append(Joiner.on(", ").join(audioLanguages));
      builderLengthBeforeAppend = languagesAndAgeBuilder.length();
    }

    List<String> textLanguages = MediaUtil.getCaptionDisplayLanguages(media);
    if (textLanguages.size() > 0) {
      languagesAndAgeBuilder
          .append("\n").append(getString(R.string.event_subtitles)).append(" ");
      languagesAndAgeBuilder.setSpan(new TypefaceSpan(Typefaces.getTypeface(getActivity(), R.string.font_bold)),
          builderLengthBeforeAppend, languagesAndAgeBuilder.length(), 0);
      languagesAndAgeBuilder.append(Joiner.on(", ").join(textLanguages));
      builderLengthBeforeAppend = languagesAndAgeBuilder.length();
    }

    // The age line appears only for a positive minimum age; null or 0 adds nothing.
    if (media.minimumAge != null && media.minimumAge > 0) {
      languagesAndAgeBuilder
          .append("\n").append(getString(R.string.movie_minimum_age)).append(" ");
      languagesAndAgeBuilder.setSpan(new TypefaceSpan(Typefaces.getTypeface(getActivity(), R.string.font_bold)),
          builderLengthBeforeAppend, languagesAndAgeBuilder.length(), 0);

      languagesAndAgeBuilder.append(getString(R.string.from_years, media.minimumAge));
    }

    languagesAndAgeView.setText(languagesAndAgeBuilder);

    // Without credits, the grids keep whatever they showed before.
    if (media.credits != null) {
      PeopleGridView actors = (PeopleGridView)getView().findViewById(R.id.actors_grid);
      actors.setLabelId(R.id.actors_title);
      actors.setPeople(media.credits.actors);

      PeopleGridView directors= (PeopleGridView)getView().findViewById(R.id.directors_grid);
      directors.setLabelId(R.id.directors_title);
      directors.setPeople(media.credits.directors);
    }

    // The container exists only in some layouts. Replacing under a fixed tag swaps out the
    // previous recommendations fragment instead of adding one per call.
    if (getView().findViewById(R.id.recommendations) != null) {
      FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
      fragmentTransaction.replace(
              R.id.recommendations,
              TitleRecommendationsFragment.createInstance(media),
              TAG_RECOMMENDATIONS);
      fragmentTransaction.commit();
    }
  }

  @Override
  public void updateRecording(@NonNull final Media media,
                              @Nullable final Recording.Group recording,
                              boolean canRecord) {

    Button watchButton = (Button) getView().findViewById(R.id.watch_btn);
    TextView mediaLabelRecordingTextView = (TextView) getView().findViewById(R.id.media_label_recording);
    TextView noTimeDelayMsg = (TextView) getView().findViewById(R.id.no_time_delay_available_msg);

    boolean mayPlayMedia = false;
    // The button starts out visible only for media with no channel or on a channel with
    // isViewableOnCpe set. Otherwise every branch is skipped and the button stays hidden.
    boolean buttonVisible = (media.channel == null || media.channel.isViewableOnCpe);
    if(buttonVisible) {
      // In playback mode 1 only the recording decides. A content id without a blocked child
      // profile means play it. An event recording of a type other than 3 means delete it, but a
      // blocked child profile gets this only if the recording has no profile id or its own.
      // Anything else, including a null recording, hides the button.
      if (mPlaybackMode == 1) {
        if (recording != null) {
          AuthContext authContext = AuthManager.getInstance().getProfileContext();
          // userInfo is cast to Profile only when the channel is blocked, so in that case the
          // profile context must hold a Profile.
          boolean isBlockedChildProfile = media.channel != null && media.channel.isBlocked && ((Profile) authContext.userInfo).isChildProfile;
          if (recording.getContentId() != null && !isBlockedChildProfile) {
            buttonVisible = true;
            mayPlayMedia = true;
            watchButton.setText(R.string.action_watch_recording);
          } else if (recording.hasEventRecording() && recording.event.type != 3 &&
                  (!isBlockedChildProfile ||
                          recording.event.profileId == null ||
                          recording.event.profileId.equals(authContext.id))) {
            buttonVisible = true;
            mayPlayMedia = false;
            watchButton.setText(MediaDetailUtils.getDeleteRecordingButtonLabel(media));
          } else {
            buttonVisible = false;
            mayPlayMedia = false;
          }
        } else {
          buttonVisible = false;
          mayPlayMedia = false;
        }
      } else if (LinearRules.allowPlayback(media)) {
        buttonVisible = true;
        mayPlayMedia = true;
        watchButton.setText(MediaDetailUtils.getWatchButtonLabel(media));
      } else if (recording != null) {
        if (recording.hasEventRecording()) {
          buttonVisible = true;
          mayPlayMedia = false;
          watchButton.setText(MediaDetailUtils.getDeleteRecordingButtonLabel(media));
        } else if (RecordRules.allowEventRecording(media)) {
          buttonVisible = true;
          mayPlayMedia = false;
          watchButton.setText(MediaDetailUtils.getRecordButtonLabel(media));
        } else {
          buttonVisible = false;
          mayPlayMedia = false;

          // The message appears only for events that are not in the future, and it is not hidden
          // again on later calls.
          if (!media.isFuture()) {
            noTimeDelayMsg.setText(R.string.no_time_shift_available);
            noTimeDelayMsg.setVisibility(View.VISIBLE);
          }
        }
      } else {
        buttonVisible = false;
        mayPlayMedia = false;
      }
    }

    // A hidden button keeps whatever click listener it had; only its visibility changes.
    if (buttonVisible) {
      if (mayPlayMedia) {
        watchButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            WatchFactory.watch(getActivity(), media, recording, mPlaybackMode, true);
          }
        });
      } else {
        // Non-play states go to the menu fragment through the host activity, so this fragment must
        // live inside MediaDetailActivity.
        watchButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ((MediaDetailActivity) getActivity()).toggleRecording();
          }
        });
      }
    }

    watchButton.setVisibility(buttonVisible ? View.VISIBLE : View.GONE);

    // The recording label view may be missing from the layout, so it is checked before use.
    if (mediaLabelRecordingTextView != null) {
      MediaDetailUtils.setLabelForRecordingMedia(
              media, recording, mPlaybackMode, getActivity(),
              mediaLabelRecordingTextView, mediaLabelRecordingTextView);
    }
  }
}
