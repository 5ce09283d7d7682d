/*
 * Static helpers that pick string resources for a programme's watch, record and delete buttons
 * from its timing and its episode flag, and one that fills in a recording label.
 * setLabelForRecordingMedia first decides from the given recording group alone. Only when that
 * shows neither a recorded nor a scheduled state, series recording is allowed and source is not 1,
 * does it ask the server for the series' recordings. It then asks for that series' child
 * recordings and shows the label only if some child is in state 4.
 */
package com.misadex.vision.ui.epg;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.utils.TraxisClock;

import com.android.volley.Response;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ChildRecordingsRequest;
import com.misadex.vision.traxis.requests.RecordingsBySeries;
import com.misadex.vision.traxis.rules.RecordRules;
import com.misadex.vision.ui.common.ErrorListener;

public class MediaDetailUtils {

	/**
	 * A programme airing now offers tuning in; any other gets the plain watch label.
	 */
	public static int getWatchButtonLabel(Media media) {
		int resource;
		if (media.isNow()) {
			resource = R.string.action_tune_in;
		} else {
			resource = R.string.action_watch;
		}

		return resource;
	}

	/**
	 * A programme that is not airing and whose start is not after now has already passed, so it
	 * gets a save label. Example: one that ended an hour ago shows "save", and tomorrow's shows
	 * "record".
	 */
	public static int getRecordButtonLabel(Media media) {
		int resource;
		if (!media.isNow()
				&& !TraxisClock.getInstance().isAfterNow(media.startsAt)) {
			if (media.isEpisode()) {
				resource = R.string.action_save_episode_as_recording;
			} else {
				resource = R.string.action_save_as_recording;
			}
		} else {
			if (media.isEpisode()) {
				resource = R.string.action_record_episode;
			} else {
				resource = R.string.action_record;
			}
		}

		return resource;
	}

	public static int getDeleteRecordingButtonLabel(Media media) {
		int resource;

		// Checked in order future, now, past, giving cancel, stop or delete, each in an episode or
		// plain form.
		if (media.isFuture()) {
			if (media.isEpisode()) {
				resource = R.string.action_cancel_episode_recording;
			} else {
				resource = R.string.action_cancel_recording;
			}
		} else if (media.isNow()) {
			if (media.isEpisode()) {
				resource = R.string.action_stop_episode_recording;
			} else {
				resource = R.string.action_stop_recording;
			}
		} else {
			if (media.isEpisode()) {
				resource = R.string.action_delete_episode_recording;
			} else {
				resource = R.string.action_delete_recording;
			}
		}

		return resource;
	}

	public static void setLabelForRecordingMedia(final Media media,
			final Recording.Group recordingGroup, final int source,
			Activity activity, final TextView recordingLabel,
			final View recordingLabelContainer) {
		// Shown as recorded when the group is completed, or when it is scheduled and the programme
		// has already ended, or when it has a series recording whose event has already started.
		if (recordingGroup.isCompleted() || (recordingGroup.isScheduled()
				&& media.endsAt != null
				&& TraxisClock.getInstance().isBeforeNow(media.endsAt))
				|| (recordingGroup.hasSeriesRecording()
						&& recordingGroup.event != null
						&& recordingGroup.event.startTime != null
						&& TraxisClock.getInstance().isBeforeNow(
								recordingGroup.event.startTime))) {
			// When one view serves as both label and container, the record icon is drawn to the
			// left of the text.
			if (recordingLabel == recordingLabelContainer) {
				recordingLabel.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_ctrl_record, 0, 0, 0);
			}
			recordingLabel.setText(R.string.event_label_recorded);
			recordingLabel.setVisibility(View.VISIBLE);
			recordingLabelContainer.setVisibility(View.VISIBLE);
		} else {
			// Shown as scheduled when an event recording is scheduled and the programme's end is
			// still ahead.
			if (recordingGroup.hasEventRecording()
					&& recordingGroup.isScheduled() && media.endsAt != null
					&& TraxisClock.getInstance().isAfterNow(media.endsAt)) {
				if (recordingLabel == recordingLabelContainer) {
					recordingLabel.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_ctrl_record, 0, 0, 0);
				}
				recordingLabel.setText(R.string.event_label_scheduled_for_recording);
				recordingLabel.setVisibility(View.VISIBLE);
				recordingLabelContainer.setVisibility(View.VISIBLE);
			} else {
				if (RecordRules.allowSeriesRecording(media)
						&& source != 1) {
					final AuthContext authContext = AuthManager.getInstance()
							.getProfileContext();
					ErrorListener errorListener = new ErrorListener(activity);
					// Looks up recordings by the media's series collection id and channel id, so
					// media.channel must be non-null here.
					Traxis.add(new RecordingsBySeries(
							media.seriesCollectionId, media.channel.id,
							authContext, new Response.Listener<Recording.Group>() {

								@Override
								public void onResponse(
										final Recording.Group recordingGroup) {
									// A response without a series hides the label.
									if (recordingGroup != null
											&& recordingGroup.series != null) {
										ChildRecordingsRequest.Builder childRecordingsRequestBuilder = new ChildRecordingsRequest.Builder(
												recordingGroup.series.id,
												authContext);

										childRecordingsRequestBuilder
												.all()
												.listener(
														new Response.Listener<Recording>() {

															@Override
															public void onResponse(
																	Recording recordingResponse) {
																boolean visible = false;
																// An empty child list leaves visible false, so the
																// container is hidden below.
																if (recordingResponse.childRecordings.size() > 0) {
																	// The label is shown once any episode of the series is in state 4
																	for (Recording childRecording : recordingResponse.childRecordings) {
																		if (childRecording.state == 4) {
																			// The matching state is also written onto the parent
																			// recording object.
																			recordingResponse.state = 4;
																			// A finished programme reads as recorded; one still
																			// to end reads as scheduled.
																			if (TraxisClock
																					.getInstance()
																					.isBeforeNow(
																							media.endsAt)) {
																				if (recordingLabel == recordingLabelContainer) {
																					recordingLabel.setCompoundDrawablesWithIntrinsicBounds(
																							R.drawable.ic_ctrl_record,
																							0, 0, 0);
																				}
																				recordingLabel
																						.setText(R.string.event_label_recorded);
																				recordingLabel
																						.setVisibility(View.VISIBLE);
																				recordingLabelContainer
																						.setVisibility(View.VISIBLE);
																			} else {
																				if (recordingLabel == recordingLabelContainer) {
																					recordingLabel.setCompoundDrawablesWithIntrinsicBounds(
																							R.drawable.ic_ctrl_record,
																							0, 0, 0);
																				}
																				recordingLabel
																						.setText(R.string.event_label_scheduled_for_recording);
																				recordingLabel
																						.setVisibility(View.VISIBLE);
																				recordingLabelContainer
																						.setVisibility(View.VISIBLE);
																			}
																			visible = true;
																			// The first child in state 4 decides the label; the
																			// rest are not checked.
																			break;
																		}
																	}
																}

																if (!visible) {
																	recordingLabelContainer
																			.setVisibility(View.GONE);
																}
															}
														});
										Traxis.add(new ChildRecordingsRequest(
												childRecordingsRequestBuilder));
									} else {
										recordingLabelContainer
												.setVisibility(View.GONE);
									}
								}
							}, errorListener), null);
				} else {
					// With no local state and no series lookup allowed, the label is hidden.
					recordingLabelContainer.setVisibility(View.GONE);
				}
			}
		}
	}
}
