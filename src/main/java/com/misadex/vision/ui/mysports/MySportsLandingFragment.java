/*
 * Builds the sports landing screen from child fragments. On phones, an events child and a
 * statistics child sit in a locked two-page pager that radio tabs switch between. On other
 * devices, events, statistics, my-team and navigation children are placed side by side, and a
 * navigation panel slides in and out. Each resume sets up a custom action bar. For child profiles
 * it first fetches channels and shows a blocked notice if any channel is blocked; otherwise
 * loadData sends three requests whose shared counter reveals the content once all have finished.
 * onStop cancels pending provider requests.
 */
package com.misadex.vision.ui.mysports;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.legacy.app.FragmentStatePagerAdapter;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.MySportsChannel;
import ch.brironex.tv.data.traxis.model.MySportsSubscription;
import ch.brironex.tv.data.traxis.model.MySportsTeam;
import ch.brironex.tv.traxis.model.MySportsContentItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.dal.provider.DataProviderFactory;
import com.misadex.vision.dal.provider.MySportsDataProvider;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.LockableViewPager;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.style.ActionBarUtil;

import java.util.List;

public class MySportsLandingFragment extends Fragment implements View.OnClickListener {

	/**
	 * onClick compares this value with a view's tag, so only views carrying it are handled as
	 * navigation buttons.
	 */
	private static final String TAG_CATEGORY_BUTTON = "my_sports_navigation_button";

	/**
	 * Item counts passed to getLandingItems in the order current, upcoming, sports editorial,
	 * generic editorial. Phones use the phone set and other devices the tablet set, for example 3
	 * current and 4 upcoming on a phone against 4 and 21 on a tablet.
	 */
	private static final int CURRENT_ITEMS_PHONE = 3;
	private static final int UPCOMING_ITEMS_PHONE = 4;
	private static final int MYSPORTS_EDITORIAL_ITEMS_PHONE = 4;
	private static final int GENERIC_EDITORIAL_ITEMS_PHONE = 4;
	private static final int CURRENT_ITEMS_TABLET = 4;
	private static final int UPCOMING_ITEMS_TABLET = 21;
	private static final int MYSPORTS_EDITORIAL_ITEMS_TABLET = 21;
	private static final int GENERIC_EDITORIAL_ITEMS_TABLET = 21;

	public static MySportsLandingFragment createInstance() {
		return new MySportsLandingFragment();
	}

	private MySportsDataProvider mDataProvider;

	/**
	 * True when the device is of normal size. It chooses the pager layout over side-by-side
	 * containers, the child that receives the club, and how the action bar title and home button
	 * behave.
	 */
	private boolean mPhone;

	private MySportsEventsFragment mMySportsEventsFragment;
	private MySportsStatisticsFragment mMySportsStatisticsFragment;
	private MySportsNavigationFragment mMySportsNavigationFragment;
	private MySportsMyTeamFragment mMySportsMyTeamFragment;
	/**
	 * Set only when the channel response contains a blocked channel and cleared only in onCreate.
	 * Both the action bar title and the title's click handler read it.
	 */
	private boolean mMySportsNavigationBlocked = false;
	private LockableViewPager mViewPager;

	/**
	 * Page indices for the phone pager; they must match the adapter's getItem switch and its count
	 * of 2.
	 */
	private static final int VIEW_PAGER_EVENTS = 0;
	private static final int VIEW_PAGER_STATISTICS = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDataProvider = DataProviderFactory.createMySportsDataProvider();
		mMySportsNavigationBlocked = false;
		mPhone = AuthManager.getDevice().isNormal();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.my_sports_landing_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The phone branch makes new events and statistics instances on every view creation, while
		// the tablet branch below keeps any instance still held in its field.
		if(mPhone) {
			mMySportsEventsFragment = MySportsEventsFragment.createInstance();
			mMySportsStatisticsFragment = MySportsStatisticsFragment.createInstance();
			mViewPager = (LockableViewPager) view.findViewById(R.id.pager);
			// Page changes come only from the tab listener below, which maps the checked tab to a
			// page index.
			mViewPager.setLocked(true);
			TextView tab_statistics = (TextView) view.findViewById(R.id.tab_statistics);
			tab_statistics.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			final RadioGroup tabs = (RadioGroup) view.findViewById(R.id.tabs);
			tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Any id other than the statistics tab, including -1 when the selection is
					// cleared, shows the events page.
					if (checkedId != R.id.tab_statistics) {
						mViewPager.setCurrentItem(VIEW_PAGER_EVENTS);
					} else {
						mViewPager.setCurrentItem(VIEW_PAGER_STATISTICS);
					}
				}
			});
			// getItem hands back the two held instances instead of building new ones. restoreState
			// is overridden with an empty body, so saved adapter state is not applied.
			FragmentStatePagerAdapter pagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {

				@Override
				public Fragment getItem(int position) {
					switch (position) {
					case VIEW_PAGER_STATISTICS:
						return mMySportsStatisticsFragment;
					case VIEW_PAGER_EVENTS:
					default:
						return mMySportsEventsFragment;
					}
				}

				@Override
				public int getCount() {
					return 2;
				}

				@Override
				public void restoreState(Parcelable arg0, ClassLoader arg1) {

				}
			};
			mViewPager.setAdapter(pagerAdapter);
			// A limit of count minus 1, here 1, keeps the page next to the visible one alive, so
			// with two pages neither is destroyed when the tab changes.
			mViewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
		}
		else {
			// Each child is placed with replace, so when the view is created again a kept instance
			// goes back into its container instead of being added twice.
			if(mMySportsEventsFragment == null) {
				mMySportsEventsFragment = MySportsEventsFragment.createInstance();
			}
			addFragment(mMySportsEventsFragment, R.id.events_fragment_container);

			if(mMySportsStatisticsFragment == null) {
				mMySportsStatisticsFragment = MySportsStatisticsFragment.createInstance();
			}
			addFragment(mMySportsStatisticsFragment, R.id.statistics_fragment_container);

			if(mMySportsMyTeamFragment == null) {
				mMySportsMyTeamFragment = MySportsMyTeamFragment.createInstance();
			}
			addFragment(mMySportsMyTeamFragment, R.id.my_team_fragment_container);

			if(mMySportsNavigationFragment == null) {
				mMySportsNavigationFragment = MySportsNavigationFragment.createInstance(true);
			}
			addFragment(mMySportsNavigationFragment, R.id.navigation_container);
		}
	}

	/**
	 * Shows either the content container or the blocked notice, never both. On tablets it also
	 * marks the landing button as selected. A null view, as when a callback arrives after the view
	 * is gone, changes nothing.
	 */
	private void setContentViews(View view, boolean wasSportsChannelsBlocked) {
		if (view != null) {
			if (!mPhone) {
				view.findViewById(R.id.navigation_button_landing).setSelected(true);
				view.findViewById(R.id.navigation_button_hockey).setSelected(false);
			}
			view.findViewById(R.id.fragment_container).setVisibility(wasSportsChannelsBlocked ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.sports_channels_blocked).setVisibility(wasSportsChannelsBlocked ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * executePendingTransactions runs the commit at once, so the child is attached before the
	 * caller goes on.
	 */
	private void addFragment(Fragment fragment, int containerId) {
		FragmentManager parentFragmentManager = getChildFragmentManager();
		FragmentTransaction transaction = parentFragmentManager.beginTransaction();
		transaction.replace(containerId, fragment);
		transaction.commit();
		parentFragmentManager.executePendingTransactions();
	}

	/**
	 * Only tablets treat home specially. On large devices with the navigation panel hidden, the
	 * panel slides in and false is returned; every other home case returns true. Phones and other
	 * items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!mPhone) {
			switch (item.getItemId()) {
				case android.R.id.home:
					if (AuthManager.getDevice().isLarge()) {
						// An x below 0 means the panel is hidden, since showSubnavigation(false,
						// ...) moves it to minus its width.
						if (getView().findViewById(R.id.navigation_panel).getX() < 0) {
							showSubnavigation(true, true);
							return false;
						}
						return true;
					}
					return true;
				default:
					break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setMenuEntryChecked(R.id.menu_my_sports);

		setupActionBar();

		AuthContext authContext = AuthManager.getInstance().getProfileContext();
		// Only child profiles go through the blocked-channel check; every other profile, or a
		// missing context, loads data directly. The cast assumes userInfo is a Profile.
		if(authContext != null && authContext.userInfo != null && ((Profile) authContext.userInfo).isChildProfile) {
			final QLVActivityIndicatorLayout activityIndicator = (QLVActivityIndicatorLayout) getView().findViewById(R.id.indicator_layout);
			activityIndicator.showActivityIndicator();
			mDataProvider.getMySportsChannels(new Response.Listener<List<MySportsChannel>>() {

				@Override
				public void onResponse(List<MySportsChannel> channels) {
					activityIndicator.hideActivityIndicator();
					boolean wereSportsChannelBlocked = false;
					// A single blocked channel is enough, so the loop stops at the first one. An
					// empty list counts as not blocked and leads to loadData.
					for(MySportsChannel mySportsChannel : channels) {
						if (mySportsChannel.isBlocked) {
							wereSportsChannelBlocked = true;
							break;
						}
					}
					if(wereSportsChannelBlocked) {
						mMySportsNavigationBlocked = true;
						setContentViews(getView(), true);
					}
					else {
						loadData();
					}
					updateActionBarTitle();
				}
			}, new Response.ErrorListener() {

				// On failure only the indicator is hidden; no content is loaded and no blocked
				// notice is shown.
				@Override
				public void onErrorResponse(VolleyError error) {
					activityIndicator.hideActivityIndicator();
				}

			});
		}
		else {
			loadData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		ActionBarUtil.resetMainActionBar(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		mDataProvider.cancelAll();
	}

	private void loadData() {
		final QLVActivityIndicatorLayout activityIndicator = (QLVActivityIndicatorLayout) getView().findViewById(R.id.indicator_layout);

		activityIndicator.showActivityIndicator();
		// The counter starts at 3, one for each request below. Each success handler and the shared
		// error listener count down once, so the content appears after all three finish even if
		// some fail. For example, landing and club succeed and statistics fails: 3, 2, 1, 0, then
		// onZeroReached runs.
		final MySportsDataProvider.RequestCounter requestCounter = mDataProvider.createRequestCounter(3, new MySportsDataProvider.RequestCounterOnZeroReached() {

			@Override
			public void onZeroReached() {
				activityIndicator.hideActivityIndicator();
				setContentViews(getView(), false);
			}
		});

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				requestCounter.countdown();
			}
		};

		mDataProvider.getLandingItems(
				mPhone ? CURRENT_ITEMS_PHONE : CURRENT_ITEMS_TABLET ,
				mPhone ? UPCOMING_ITEMS_PHONE : UPCOMING_ITEMS_TABLET ,
				mPhone ? MYSPORTS_EDITORIAL_ITEMS_PHONE : MYSPORTS_EDITORIAL_ITEMS_TABLET ,
				mPhone ? GENERIC_EDITORIAL_ITEMS_PHONE  : GENERIC_EDITORIAL_ITEMS_TABLET ,
			new Response.Listener<List<MySportsContentItem>>() {

				@Override
				public void onResponse(List<MySportsContentItem> items) {
					// Each item is sent to loadItem by type. The counter drops only once, after
					// the whole list is handled, so an empty list still counts.
					for(MySportsContentItem item : items) {
						loadItem(item);
					}
					requestCounter.countdown();
				}

			}, errorListener);

		mDataProvider.getMyClub(new Response.Listener<MySportsTeam>() {

			@Override
			public void onResponse(MySportsTeam myClub) {
				// A null club is skipped but still counted down.
				if (myClub != null) {
					showMyClub(myClub);
				}
				requestCounter.countdown();
			}

		}, errorListener);

		mDataProvider.getStatisticsUrl(1, 0, new Response.Listener<String>() {

				@Override
				public void onResponse(String statisticsUrl) {
					// The URL goes to the statistics child, which exists in both layouts by the
					// time data loads.
					mMySportsStatisticsFragment.loadUrl(statisticsUrl);
					requestCounter.countdown();
				}
			}, errorListener
		);

	}

	/**
	 * Current items become events and playlist items become playlists. Banners with subtype 5 show
	 * a highlight, and subtype 6 shows a promotion after a subscription lookup. Any other type or
	 * subtype is ignored.
	 */
	private void loadItem(final MySportsContentItem item) {
		switch(item.getType()) {
			case MySportsContentItem.TYPE_CURRENT:
				mMySportsEventsFragment.loadEvents(item);
				break;
			case MySportsContentItem.TYPE_PLAYLIST:
				mMySportsEventsFragment.loadPlaylist(item);
				break;
			case MySportsContentItem.TYPE_BANNER:
				int subtype = item.getSubtype();
				if(subtype == 5) {
					mMySportsEventsFragment.showHighlight(item.getId());
				} else if(subtype == 6) {
					// This lookup is not part of the request counter, so the promotion can appear
					// after the indicator is already hidden. On error the promotion is still
					// shown, with a null subscription.
					mDataProvider.getSubscription(new Response.Listener<MySportsSubscription>() {

						@Override
						public void onResponse(MySportsSubscription subscription) {
							mMySportsEventsFragment.showPromotional(item.getId(), subscription);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							mMySportsEventsFragment.showPromotional(item.getId(), null);
						}
					});
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Phones show the club in the events child; other devices pass it to the my-team child, which
	 * the tablet layout creates.
	 */
	private void showMyClub(MySportsTeam team) {
		if(mPhone) {
			mMySportsEventsFragment.loadMyClub(team);
		}
		else {
			mMySportsMyTeamFragment.setMyClub(team);
		}
	}

	/**
	 * Showing puts the navigation panel at x 0 and the main panel at the panel's width; hiding
	 * moves the navigation panel to minus its width and the main panel to 0. With a 300-pixel
	 * panel: show gives 0 and 300, hide gives -300 and 0.
	 */
	public void showSubnavigation(boolean show, boolean animate) {
		View navigationPanel = getView().findViewById(R.id.navigation_panel);
		View mainPanel = getView().findViewById(R.id.main_panel);

		float navigationPanelXNew = show ? 0 : navigationPanel.getWidth() * -1;
		float mainPanelXNew = show ? navigationPanel.getWidth() : 0;

		// The panels move only when both differ from their targets; if either is already in place,
		// nothing happens.
		if (navigationPanelXNew!= navigationPanel.getX() && mainPanelXNew != mainPanel.getX()) {
			if(animate) {
				// Both panels animate their X property at the same time over 300 ms.
				ObjectAnimator animateNavigationPanelXPosition = ObjectAnimator.ofFloat(navigationPanel, "X", navigationPanelXNew);
				animateNavigationPanelXPosition.setDuration(300);
				ObjectAnimator animateMainPanelXPosition = ObjectAnimator.ofFloat(mainPanel, "X", mainPanelXNew);
				animateMainPanelXPosition.setDuration(300);

				animateNavigationPanelXPosition.start();
				animateMainPanelXPosition.start();
			}
			else {
				navigationPanel.setX(navigationPanelXNew);
				mainPanel.setX(mainPanelXNew);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only tagged buttons are handled, and only on devices other than phones.
		if(TAG_CATEGORY_BUTTON.equals(v.getTag()) && !mPhone) {
			switch(v.getId()) {
			case R.id.navigation_button_landing:
				showSubnavigation(false, true);
				break;
			case R.id.navigation_button_hockey:
				MySportsTeam myClub = mMySportsMyTeamFragment.getMyClub();
				// When no club is set or its name is empty, the sidebar closes and a dialog asks
				// the user to pick a team. The chosen team is saved through setMyClub, and only
				// once that succeeds, and only if the team has a name, does the club activity
				// open. The save has no error listener.
				if (myClub == null || Strings.isNullOrEmpty(myClub.getName())) {
					showSubnavigation(false, true);
					new AlertDialogBuilder<>(getActivity()).setTitle(R.string.my_sports_my_club_not_define_overlay_title)
							.setMessage(R.string.my_sports_my_club_not_define_overlay_message)
							.setCloseButtonEnabled(true)
							.setPositiveButton(R.string.my_sports_my_club_not_define_overlay_button_text, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										final MySportsTeamSelectionDialog teamSelectionDialog = MySportsTeamSelectionDialog.newInstance();
										teamSelectionDialog.show(getActivity(), mDataProvider, myClub, getChildFragmentManager(), new View.OnClickListener() {

											@Override
											public void onClick(View view) {
												final MySportsTeam chosenTeam = teamSelectionDialog.getChosenTeam();
												mDataProvider.setMyClub(chosenTeam, new Response.Listener<MySportsTeam>() {

													@Override
													public void onResponse(MySportsTeam myClub) {
														teamSelectionDialog.dismiss();
														if(chosenTeam != null && !Strings.isNullOrEmpty(chosenTeam.getName())) {
															startActivity(MySportsMyClubActivity.createIntent(chosenTeam));
														}

													}

												}, null);
											}

										});
									}

							}).show();
				} else {
					// With a club set, the club button becomes the selected one, the sidebar
					// closes and the club activity opens.
					getView().findViewById(R.id.navigation_button_landing).setSelected(false);
					getView().findViewById(R.id.navigation_button_hockey).setSelected(true);
					showSubnavigation(false, true);
					startActivity(MySportsMyClubActivity.createIntent(myClub));
				}
				break;
			}
		}
	}

	/**
	 * The title change is posted to the main looper so it runs after the current work. It acts
	 * only when access is blocked; otherwise the title set in setupActionBar stays.
	 */
	private void updateActionBarTitle() {
		final ActionBar actionBar = getActivity().getActionBar();
		if (actionBar == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mMySportsNavigationBlocked) {
					ActionBarUtil.setTitle(getActivity(), getString(R.string.my_sports_landing_title_no_access));
					actionBar.setDisplayShowTitleEnabled(true);
					actionBar.setDisplayShowCustomEnabled(false);
				}
			}
		});
	}

	/**
	 * A new custom action bar view is inflated on every resume. Its title text is set only when
	 * not blocked; the blocked title is applied separately through updateActionBarTitle.
	 */
	private void setupActionBar() {
		final ActionBar actionBar = getActivity().getActionBar();
		if (actionBar == null) {
			return;
		}

		View actionBarView = getActivity().getLayoutInflater().inflate(R.layout.my_sports_landing_action_bar, null);
		
		actionBar.setCustomView(actionBarView);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		TextView textView = (TextView) actionBarView.findViewById(R.id.title);
		updateActionBarTitle();

		if (!mMySportsNavigationBlocked) {
			textView.setText(R.string.my_sports_landing_title);
		}
		// On phones, tapping the title opens the activity's sports navigation, or only shows the
		// action bar when blocked. Other devices slide the navigation panel in.
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mPhone) {
					if (!mMySportsNavigationBlocked) {
						((MainActivity) getActivity()).showMySportsNavigation(true);
					} else {
						actionBar.show();
					}
				}
				else {
					showSubnavigation(true, true);
				}
			}

		});
	}
}
