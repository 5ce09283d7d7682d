/*
 * Builds the My Sports side navigation: a list of sports entries loaded from the data provider,
 * plus a landing button and a my-club (hockey) button. On phone-sized devices the fragment handles
 * both buttons itself, opening the landing page through MainActivity or the club activity after
 * fetching the saved club. On other devices both buttons are forwarded to the parent
 * MySportsLandingFragment, which must then be the parent. The origin argument set by
 * createInstance decides which button starts selected, both in onViewCreated and on each resume.
 */
package com.misadex.vision.ui.mysports;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;

import ch.brironex.tv.data.traxis.model.MySportsNavigationItem;
import ch.brironex.tv.data.traxis.model.MySportsTeam;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.dal.provider.DataProviderFactory;
import com.misadex.vision.dal.provider.MySportsDataProvider;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.QLVFragment;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.style.ActionBarUtil;

import java.util.List;

public class MySportsNavigationFragment extends QLVFragment
{
    /**
     * Marker stored under ORIGIN_FRAGMENT; only its presence matters, since the checks test for a
     * non-empty string.
     */
    private static final String LANDING_PAGE = "LANDING_PAGE";
    private static final String ORIGIN_FRAGMENT = "ORIGIN_FRAGMENT";
    private static final String TAG = "MySportsNavigation";

    public static MySportsNavigationFragment createInstance(boolean landingActive)
    {
        MySportsNavigationFragment fragment = new MySportsNavigationFragment();
        // Without a landing origin no arguments are set at all, which the checks read as the
        // hockey button being selected.
        if (landingActive)
        {
            Bundle bundle = new Bundle();
            bundle.putString(ORIGIN_FRAGMENT, LANDING_PAGE);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.my_sports_navigation_fragment, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Every resume restores the selection given by the origin argument, as in onViewCreated.
        boolean landingActive = getArguments() != null && !Strings.isNullOrEmpty(getArguments().getString(ORIGIN_FRAGMENT));
        getView().findViewById(R.id.navigation_button_landing).setSelected(landingActive);
        getView().findViewById(R.id.navigation_button_hockey).setSelected(!landingActive);
        ActionBarUtil.setTitle(getActivity(), getString(R.string.my_sports_landing_title));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // One provider instance serves both the navigation item request and the club lookups from
        // the hockey button.
        final MySportsDataProvider dataProvider = DataProviderFactory.createMySportsDataProvider();
        final ListView list = (ListView) view.findViewById(R.id.navigation_list);
        dataProvider.getNavigationItems(new Response.Listener<List<MySportsNavigationItem>>()
        {
            @Override
            public void onResponse(List<MySportsNavigationItem> response)
            {
                // return examination (crash)
                if (getActivity() == null) return;

                final MySportsNavigationAdapter adapter = new MySportsNavigationAdapter(getActivity(), response);
                // The adapter is built in the callback, so the list stays empty until the items
                // arrive, and stays empty if the request fails.
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        MySportsNavigationItem item = adapter.getItem(position);
                        // Header items (type 0) are ignored; only button items launch the guide.
                        if (item.getViewType() == 1)
                        {
                            // hide the subnavigation before opening the games guide
                            if (!AuthManager.getDevice().isNormal())
                            {
                                ((MySportsLandingFragment) getParentFragment()).showSubnavigation(false, true);
                            }
                            // The guide opens for the provider's current-and-upcoming category,
                            // with the item's name and data.
                            startActivity(MySportsGamesGuideActivity.createIntent(
                                    MySportsDataProvider.getCurrentAndUpcomingEventsCategoryId(),
                                    item.getName(), item.getData(), 8));
                        }
                    }
                });
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failed load is only logged; no retry or message follows.
                Log.e(TAG, "Error loading navigation items: " + error, error);
            }
        });
        View landingButton = view.findViewById(R.id.navigation_button_landing);
        // On phones the host activity must be MainActivity, since the click casts to it.
        if (AuthManager.getDevice().isNormal())
        {
            landingButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((MainActivity) getActivity()).showMySportsLandingPage();
                }
            });
        }
        else
        {
            // On larger devices the parent landing fragment handles the click and must implement
            // the view click listener.
            landingButton.setOnClickListener((MySportsLandingFragment) getParentFragment());
        }

        View hockeyButton = view.findViewById(R.id.navigation_button_hockey);
        if (AuthManager.getDevice().isNormal())
        {
            hockeyButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The saved club is fetched on each click rather than cached, so a club chosen
                    // elsewhere is picked up.
                    dataProvider.getMyClub(new Response.Listener<MySportsTeam>()
                    {
                        @Override
                        public void onResponse(final MySportsTeam response)
                        {
                            // return examination (crash)
                            if (getView() == null) return;
                            // A club counts as saved only with a non-empty name; otherwise an
                            // alert offers to choose one.
                            if (response != null && !Strings.isNullOrEmpty(response.getName()))
                            {
                                getView().findViewById(R.id.navigation_button_landing).setSelected(false);
                                getView().findViewById(R.id.navigation_button_hockey).setSelected(true);
                                // The selection moves to the hockey button before the club
                                // activity starts.
                                startActivity(MySportsMyClubActivity.createIntent(response));
                            }
                            else
                            {
                                new AlertDialogBuilder<>(getActivity())
                                        .setTitle(R.string.my_sports_my_club_not_define_overlay_title)
                                        .setMessage(R.string.my_sports_my_club_not_define_overlay_message)
                                        .setCloseButtonEnabled(true)
                                        .setPositiveButton(R.string.my_sports_my_club_not_define_overlay_button_text, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which)
                                            {
                                                dialogInterface.dismiss();
                                                final MySportsTeamSelectionDialog teamSelectionDialog = MySportsTeamSelectionDialog.newInstance();
                                                // The selection dialog starts from the fetched
                                                // response, which may be null or nameless here.
                                                teamSelectionDialog.show(getActivity(), dataProvider, response, getChildFragmentManager(), new View.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(View v)
                                                    {
                                                        // Read at confirm time, so it holds the team picked
                                                        // in the dialog.
                                                        final MySportsTeam chosenTeam = teamSelectionDialog.getChosenTeam();
                                                        dataProvider.setMyClub(chosenTeam, new Response.Listener<MySportsTeam>()
                                                        {
                                                            @Override
                                                            public void onResponse(MySportsTeam response)
                                                            {
                                                                teamSelectionDialog.dismiss();
                                                                // After a successful save the dialog closes, and the
                                                                // club activity opens only for a team with a name.
                                                                if (chosenTeam != null && !Strings.isNullOrEmpty(chosenTeam.getName()))
                                                                {
                                                                    startActivity(MySportsMyClubActivity.createIntent(chosenTeam));
                                                                }
                                                            }
                                                        }, null);
                                                    }
                                                });
                                            }
                                        })
                                        .show();
                            }
                        }
                    }, new ErrorListener(getActivity()){
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            // Lookup failures are reported through the ErrorListener's alert.
                            showAlert(error);
                        }
                    });
                }
            });
        }
        else
        {
            hockeyButton.setOnClickListener((MySportsLandingFragment) getParentFragment());
        }

        // Same rule as onResume: a non-empty origin selects the landing button, anything else the
        // hockey button.
        if (getArguments() != null && !Strings.isNullOrEmpty(getArguments().getString(ORIGIN_FRAGMENT)))
        {
            landingButton.setSelected(true);
        }
        else
        {
            hockeyButton.setSelected(true);
        }

    }

    @Override
    public boolean onBackPressed()
    {
        // Returns true on every call and does nothing else.
        return true;
    }
}
