/*
 * Shows the user's chosen club with its logo, plus its last and next match, and lets the user pick
 * a different club. Picking goes through showSelectMyTeamDialog, which saves the choice with the
 * data provider and then calls setMyClub. setMyClub stores the club, redraws it and requests both
 * matches; their callbacks run setLastMatch and setNextMatch to label and display them. The data
 * provider is created lazily by prepareDataProvider, and the fields keep the last known club and
 * matches so onResume can redraw them. A request counter shows the no-matches view when neither
 * match request yields a match.
 */
package com.misadex.vision.ui.mysports;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ch.brironex.tv.data.traxis.model.MySportsTeam;
import ch.brironex.tv.data.utils.TraxisClock;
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

public class MySportsMyTeamFragment extends Fragment
{
    /**
     * Created on first need by prepareDataProvider, then reused for every request this fragment
     * makes.
     */
    private MySportsDataProvider mDataProvider;
    private MySportsTeam mMyClub;
    private MySportsMatch mLastMatch;
    private MySportsMatch mNextMatch;
    /**
     * Root view kept from onViewCreated and null before that; the setters and async callbacks
     * check it, so a club set before the view exists is only stored.
     */
    private View mView;
    /**
     * Cleared in onPause; while it is false, onResume redraws the club and both matches from the
     * stored fields.
     */
    private boolean mMyTeamShown;

    public static MySportsMyTeamFragment createInstance()
    {
        return new MySportsMyTeamFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.my_sports_my_team_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The provider must exist before either button opens the selection dialog, which receives
        // it.
        prepareDataProvider();
        mView = view;
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSelectMyTeamDialog();
            }
        };
        // The empty-state chooser and the edit button open the same selection dialog.
        mView.findViewById(R.id.choose_my_team).setOnClickListener(onClickListener);
        mView.findViewById(R.id.my_club_edit_button).setOnClickListener(onClickListener);

    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (!mMyTeamShown)
        {
            showMyTeam();
            showLastMatch();
            showNextMatch();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mMyTeamShown = false;
    }

    private void showSelectMyTeamDialog()
    {
        // The dialog starts from the current club; its confirm click saves the chosen team first
        // and updates this screen only after the save succeeds.
        final MySportsTeamSelectionDialog dialog = MySportsTeamSelectionDialog.newInstance();
        dialog.show(getActivity(), mDataProvider, mMyClub, getChildFragmentManager(), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDataProvider.setMyClub(dialog.getChosenTeam(), new Response.Listener<MySportsTeam>()
                {
                    @Override
                    public void onResponse(MySportsTeam response)
                    {
                        // The local display is rebuilt from the chosen team, which also reloads
                        // its matches; the club activity's events fragment gets the team returned
                        // by the save.
                        setMyClub(dialog.getChosenTeam());
                        if (getActivity() instanceof MySportsMyClubActivity)
                        {
                            MySportsMyClubEventsFragment mySportsMyClubEventsFragment = ((MySportsMyClubActivity) getActivity()).getEventsFragment();
                            if (mySportsMyClubEventsFragment != null)
                            {
                                mySportsMyClubEventsFragment.setMyClub(response);
                            }
                        }
                        if (dialog != null)
                        {
                            dialog.dismiss();
                        }
                    }
                }, new ErrorListener(getActivity())
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // A failed save closes the dialog and leaves the current club and matches
                        // unchanged.
                        dialog.dismiss();
                    }
                });
            }
        });
    }
    /**
     * Stores the club and redraws it only when the view exists; otherwise onResume draws it later.
     */
    private void setMyTeam(MySportsTeam myClub)
    {
        mMyClub = myClub;
        if (mView != null)
        {
            showMyTeam();
        }
    }
    private void setLastMatch(MySportsMatch lastMatch)
    {
        mLastMatch = lastMatch;
        // A null match skips the relabeling, but the stored null still reaches the item view
        // through showLastMatch.
        if (mView != null && isAdded() && mLastMatch != null)
        {
            mLastMatch.setName(getString(R.string.my_sports_my_club_match_last));
            mView.findViewById(R.id.no_my_team_matches).setVisibility(View.GONE);
        }
        showLastMatch();
    }
    private void setNextMatch(MySportsMatch nextMatch)
    {
        mNextMatch = nextMatch;
        if (mView != null && isAdded() && mNextMatch != null)
        {
            // Example: a match starting after the current TraxisClock time gets the next-match
            // title; one that has already started gets the current-match title.
            mNextMatch.setName(getString(
                    TraxisClock.getInstance().isAfterNow(mNextMatch.getStartAt()) ? R.string.my_sports_my_club_match_next : R.string.my_sports_my_club_match_current));
            mView.findViewById(R.id.no_my_team_matches).setVisibility(View.GONE);
        }
        showNextMatch();
    }

    private void showMyTeam()
    {
        // A club counts as set only when it is non-null and has a non-empty name; otherwise the
        // lack-of-team container is shown.
        boolean myTeamAvailable = mMyClub != null && !Strings.isNullOrEmpty(mMyClub.getName());
        mView.findViewById(R.id.my_team_container).setVisibility(myTeamAvailable ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.lack_of_my_team_container).setVisibility(myTeamAvailable ? View.GONE : View.VISIBLE);
        if (myTeamAvailable)
        {
            ((TextView) mView.findViewById(R.id.my_club_name)).setText(mMyClub.getName());
            NetworkImageView logo = (NetworkImageView) mView.findViewById(R.id.my_club_logo);
            logo.setImageUrl(mMyClub.getLogoUrl(), Traxis.getDefaultImageLoader());
            Fragment parent = getParentFragment();
            boolean isPhone = AuthManager.getDevice().isNormal();
            // The logo opens the club activity only inside the events fragment on a phone-sized
            // device, or inside the landing fragment on other devices.
            if ((isPhone && parent instanceof MySportsEventsFragment) || (!isPhone && parent instanceof MySportsLandingFragment))
            {
                logo.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        getActivity().startActivity(MySportsMyClubActivity.createIntent(mMyClub));
                    }
                });
            }
        }
    }

    private void showLastMatch()
    {
        // Skips the update while the fragment is not attached to its activity.
        if(isAdded()) {
            ((MySportsMatchItemView) mView.findViewById(R.id.my_club_last_match)).setMatch(mLastMatch);
        }
    }
    private void showNextMatch()
    {
        if(isAdded()) {
            ((MySportsMatchItemView) mView.findViewById(R.id.my_club_next_match)).setMatch(mNextMatch);
        }
    }

    public MySportsTeam getMyClub()
    {
        return mMyClub;
    }

    /**
     * Public entry point for parents and the club activity; it may run before onViewCreated, so it
     * makes sure the provider exists itself.
     */
    public void setMyClub(MySportsTeam myClub)
    {
        setMyTeam(myClub);
        prepareDataProvider();
        // The counter starts at 2, one per match request below. Each request counts down only on
        // an error or a null match, so with a last match and no next match it ends at 1 and the
        // no-matches view stays as the setters left it.
        final MySportsDataProvider.RequestCounter counter = mDataProvider.createRequestCounter(2, new MySportsDataProvider.RequestCounterOnZeroReached()
        {
            @Override
            public void onZeroReached()
            {
                if (mView != null)
                {
                    mView.findViewById(R.id.no_my_team_matches).setVisibility(View.VISIBLE);
                }
            }
        });
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                counter.countdown();
            }
        };
        // Matches are requested only for a named club; clearing the club instead closes the host
        // when it is the club activity.
        if (myClub != null && !Strings.isNullOrEmpty(myClub.getName()))
        {
            mDataProvider.getMyClubNextMatch(new Response.Listener<MySportsMatch>()
            {
                @Override
                public void onResponse(MySportsMatch response)
                {
                    setNextMatch(response);
                    if (response == null) counter.countdown();
                }
            }, errorListener);
            mDataProvider.getMyClubLastMatch(new Response.Listener<MySportsMatch>()
            {
                @Override
                public void onResponse(MySportsMatch response)
                {
                    setLastMatch(response);
                    if (response == null) counter.countdown();
                }
            }, errorListener);
        }
        else
        {
            Activity activity = getActivity();
            if (activity instanceof MySportsMyClubActivity) activity.finish();
        }
    }

    /**
     * Repeated calls keep the first provider, so every request shares one instance.
     */
    private void prepareDataProvider()
    {
        if (mDataProvider == null)
        {
            mDataProvider = DataProviderFactory.createMySportsDataProvider();
        }
    }
}
