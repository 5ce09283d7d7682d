/*
 * Shows a club page: name and logo, a current or next match, the last match, and upcoming
 * highlights, all requested through MySportsDataProvider with results applied in callbacks.
 * setMyClub is the entry point, called by the host activity and again in onResume. It stores the
 * team, draws it with showMyClub and requests highlights. On phones the club header goes to a
 * child MySportsMyTeamFragment; otherwise showMyClub fills the views, wires an edit button to a
 * team selection dialog and issues the match requests. Callbacks check isAdded and mView because
 * responses can arrive after the view is gone.
 */
package com.misadex.vision.ui.mysports;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ch.brironex.tv.data.traxis.model.MySportsTeam;
import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.MySportsEvent;
import ch.brironex.tv.traxis.model.MySportsMatch;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.dal.provider.DataProviderFactory;
import com.misadex.vision.dal.provider.MySportsDataProvider;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class MySportsMyClubEventsFragment extends Fragment {
	private MySportsDataProvider mDataProvider;
	private boolean mPhone;
	private View mView;
	private MySportsTeam mMyClub;
	private MySportsMyTeamFragment mMyTeamFragment;

	public static MySportsMyClubEventsFragment createInstance() {
		MySportsMyClubEventsFragment fragment = new MySportsMyClubEventsFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for the callbacks to find child views; it is null until this runs, and showMyClub
		// draws nothing before then.
		mView = inflater.inflate(R.layout.my_sports_my_club_fragment, container, false);
		return mView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mDataProvider = DataProviderFactory.createMySportsDataProvider();
		mPhone = AuthManager.getDevice().isNormal();

		// The child team fragment exists only on phones; each later use of mMyTeamFragment is
		// guarded by mPhone.
		if (mPhone) {
			mMyTeamFragment = MySportsMyTeamFragment.createInstance();
			getChildFragmentManager().beginTransaction().replace(R.id.my_team_container, mMyTeamFragment).commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The activity's setMyClub call arrives before the view exists, so the team was only
		// stored; with the same code this call now draws it without asking for highlights again.
		setMyClub(mMyClub);

		if (mPhone) {
			mMyTeamFragment.setMyClub(mMyClub);
		}
	}

	/**
	 * Reached after the dialog saves a team: a team with a name is shown directly; otherwise the
	 * club is fetched from the provider, and a failed fetch passes null to setMyClub.
	 */
	private void loadData(MySportsTeam myClub) {
		if (myClub == null || Strings.isNullOrEmpty(myClub.getName())) {
			mDataProvider.getMyClub(
				new Response.Listener<MySportsTeam>() {
							@Override
							public void onResponse(MySportsTeam response) {
								setMyClub(response);
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								setMyClub(null);
							}
						});
		} else {
			setMyClub(myClub);
		}
	}

	public void setMyClub(MySportsTeam myClub) {
		// A team whose code matches the stored one, ignoring case, is only redrawn with the stored
		// object. A first call or any other team replaces the stored team and triggers a new
		// highlights request.
		if (mMyClub != null && mMyClub.getCode().equalsIgnoreCase(myClub.getCode())) {
			showMyClub(mMyClub);
		} else {
			mMyClub = myClub;
			showMyClub(mMyClub);

			// The activity can call this before onViewCreated has created the provider, so it is
			// created on demand.
			if (mDataProvider == null) {
				mDataProvider = DataProviderFactory.createMySportsDataProvider();
			}
			// Highlights are asked for from the current Traxis clock time; no error listener is
			// passed.
			mDataProvider.getMyClubHighlights(
					TraxisClock.getInstance().getDateTime(),
					true,
					new Response.Listener<List<MySportsMatch>>() {
						@Override
						public void onResponse(List<MySportsMatch> response) {
							showMyClubHighlights(response);
						}
					}, null);
		}
	}

	private void showMyClub(final MySportsTeam myClub) {
		// Nothing is drawn until both a team and the view exist.
		if (myClub != null && mView != null) {
			if (mPhone) {
				mMyTeamFragment.setMyClub(myClub);
			} else {
				if (mView == null) {
					return;
				}

				View myClubEditButton = mView.findViewById(R.id.my_club_edit_button);
				if (myClubEditButton == null) {
					return;
				}
				// Confirming the dialog saves the chosen team. A saved team without a name
				// dismisses the dialog and finishes the activity; one with a name reloads the
				// page. An error dismisses the dialog and shows an alert through ErrorListener.
				myClubEditButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final MySportsTeamSelectionDialog teamSelectionDialog = MySportsTeamSelectionDialog.newInstance();
						teamSelectionDialog.show(getActivity(), mDataProvider, myClub, getFragmentManager(), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Persist and Refresh
								mDataProvider.setMyClub(teamSelectionDialog.getChosenTeam(),
												new Response.Listener<MySportsTeam>() {
													@Override
													public void onResponse(MySportsTeam myClub) {
														if (myClub == null || Strings.isNullOrEmpty(myClub.getName())) {
															teamSelectionDialog.dismiss();
															getActivity().finish();
														} else {
															loadData(myClub);
															teamSelectionDialog.dismiss();
														}
													}
												},
												new ErrorListener(getActivity()) {
													@Override
													public void onErrorResponse(VolleyError error) {
														teamSelectionDialog.dismiss();
														showAlert(error);
													}
												});
							}
						});
					}
				});

				TextView textView = (TextView) mView.findViewById(R.id.my_club_name);
				textView.setText(myClub.getName());

				NetworkImageView imageView = (NetworkImageView) mView.findViewById(R.id.my_club_logo);
				imageView.setImageUrl(myClub.getLogoUrl(), Traxis.getDefaultImageLoader());

				if (mView != null) {
					// Three counts stand for the current/next slot (two) and the last-match slot
					// (one), and reaching zero shows the no-matches message. An empty current/next
					// slot counts down twice and an empty last match once. For example, no current
					// match and no last match gives 2 + 1 = 3 and the message appears, while a
					// found match never counts down.
					final MySportsDataProvider.RequestCounter matchRequestCounter = mDataProvider.createRequestCounter(3, new MySportsDataProvider.RequestCounterOnZeroReached() {
						@Override
						public void onZeroReached() {
							mView.findViewById(R.id.no_my_team_matches).setVisibility(View.VISIBLE);
						}
					});
					mDataProvider.getMyClubCurrentMatch(
									new Response.Listener<MySportsMatch>() {
										@Override
										public void onResponse(final MySportsMatch currentMatch) {
											if (currentMatch == null) {
												showMyClubCurrentMatch(currentMatch);
												matchRequestCounter.countdown();
												matchRequestCounter.countdown();
											} else if (currentMatch.getChannel().id.equals(mDataProvider.getMainMySportsChannelId())) {
												showMyClubCurrentMatch(currentMatch);
											} else {
												mDataProvider.getMyClubNextMatch(
														new Response.Listener<MySportsMatch>() {
															@Override
															public void onResponse(MySportsMatch response) {
																showMyClubCurrentMatch(response);
																if (response == null) {
																	matchRequestCounter.countdown();
																	matchRequestCounter.countdown();
																}
															}
														}, null);
											}
										}
									},
									null);

					mDataProvider.getMyClubLastMatch(new Response.Listener<MySportsMatch>() {
						@Override
						public void onResponse(MySportsMatch myClubMatch) {
							showMyClubLastMatch(myClubMatch);
							if (myClubMatch == null) {
								matchRequestCounter.countdown();
							}
						}
					}, null);
				}
			}
		}
	}

	private void showMyClubLastMatch(MySportsMatch lastMatch) {
		// Guards getActivity, which is null once the fragment is detached.
		if (isAdded()) {
			if (lastMatch != null) {
				lastMatch.setName(getActivity().getString(R.string.my_sports_my_club_match_last));
				if (mView != null) {
					mView.findViewById(R.id.no_my_team_matches).setVisibility(View.GONE);
				}
			}
			// A null match still reaches setMatch, which hides the card.
			final MySportsMyClubMatchItemView lastMatchView =
					(MySportsMyClubMatchItemView) mView.findViewById(R.id.my_club_last_match);
			lastMatchView.setMatch(lastMatch);
		}
	}

	private void showMyClubCurrentMatch(MySportsMatch currentMatch) {
		if (isAdded()) {
			if (currentMatch != null) {
				String name;
				// A start after now gets the next label, otherwise current; a 20:00 start with the
				// clock at 19:30 is labelled next.
				if (TraxisClock.getInstance().isAfterNow(currentMatch.getStartAt())) {
					name = getActivity().getString(R.string.my_sports_my_club_match_next);
				} else {
					name = getActivity().getString(R.string.my_sports_my_club_match_current);
				}
				currentMatch.setName(name);
				if (mView != null) {
					mView.findViewById(R.id.no_my_team_matches).setVisibility(View.GONE);
				}
			}
			final MySportsMyClubMatchItemView currentMatchView = (MySportsMyClubMatchItemView)
					mView.findViewById(R.id.my_club_current_match);
			currentMatchView.setMatch(currentMatch);
		}
	}

	private void showMyClubHighlights(List<MySportsMatch> highlights) {
		if (isAdded() && mView != null) {
			mView.findViewById(R.id.playlist_header).setVisibility(View.VISIBLE);
			// Null and empty lists both show the no-upcoming-matches message in place of the
			// playlist.
			if (highlights == null || highlights.size() <= 0) {
				mView.findViewById(R.id.playlist).setVisibility(View.GONE);
				mView.findViewById(R.id.no_upcoming_matches_info).setVisibility(View.VISIBLE);
			} else {
				mView.findViewById(R.id.playlist).setVisibility(View.VISIBLE);
				mView.findViewById(R.id.no_upcoming_matches_info).setVisibility(View.GONE);
				if (mPhone) {
					// Copied into a MySportsEvent list because the adapter takes that type; addAll
					// accepts the matches since MySportsMatch is a MySportsEvent.
					ArrayList<MySportsEvent> matches = new ArrayList<>();
					matches.addAll(highlights);

					ListView listView = (ListView) mView.findViewById(R.id.playlist);
					// Phones show at most three highlights: with five the sublist has three, with
					// two it has two.
					List<MySportsEvent> subList = matches.subList(0, Math.min(3, matches.size()));
					listView.setAdapter(
							new MySportsEventAdapter(
									getActivity(),
									subList,
									0));
					// A ListView inside a ScrollView does not size itself to its content, so its
					// height is set from its children.
					ListUtils.setListViewHeightBasedOnChildren(listView);

					// The phone layout's root must be a ScrollView, or this cast fails; scrolling
					// to the top undoes any jump caused by the list resizing.
					ScrollView scrollView = (ScrollView) mView;
					scrollView.smoothScrollTo(0, 0);
				} else {
					GridView gridView = (GridView) mView.findViewById(R.id.playlist);
					// the grid is disabled and unfocusable while its adapter is set
					gridView.setEnabled(false);
					gridView.setFocusable(false);

					ArrayList<MySportsEvent> matches = new ArrayList<>();
					matches.addAll(highlights);
					gridView.setAdapter(
							new MySportsEventAdapter(
									getActivity(),
									matches,
									2));

					// Re-enabled only after the adapter is set; the grid stays unfocusable.
					gridView.setEnabled(true);
				}
			}
		}
	}
}
