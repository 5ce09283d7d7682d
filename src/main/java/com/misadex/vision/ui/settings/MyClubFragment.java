/*
 * Settings screen that loads the user's chosen sports club and lets them pick another. When the
 * view is created it shows a busy indicator, asks a MySportsDataProvider for the current club, and
 * then fills either the club panel (logo and name) or the no-club panel. The select and edit
 * buttons both open a team selection dialog. A confirmed choice is saved through the same provider
 * and, on success, shown by setMyClub, which also records it in mMyClub for the next dialog.
 */
package com.misadex.vision.ui.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.MySportsTeam;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.dal.provider.DataProviderFactory;
import com.misadex.vision.dal.provider.MySportsDataProvider;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.mysports.MySportsTeamSelectionDialog;
import com.misadex.vision.ui.style.ActionBarUtil;

public class MyClubFragment extends Fragment {

    /**
     * Created in onViewCreated, so the load, the dialog and the save all use this one provider.
     */
    private MySportsDataProvider mDataProvider;
    /**
     * Null until a load or save succeeds; the dialog gets it as the current choice.
     */
    private MySportsTeam mMyClub;
    private QLVActivityIndicatorLayout mIndicatorLayout;

    public static MyClubFragment createInstance() {
        return new MyClubFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getString needs the fragment to be attached, so this runs after super.onAttach.
        ActionBarUtil.setTitle(activity, getString(R.string.settings_my_club));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to container itself.
        return inflater.inflate(R.layout.settings_my_club_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIndicatorLayout = (QLVActivityIndicatorLayout) view.findViewById(R.id.indicator_layout);
        // Stays visible until one of the two listeners below hides it.
        mIndicatorLayout.showActivityIndicator();

        mDataProvider = DataProviderFactory.createMySportsDataProvider();
        mDataProvider.getMyClub(new Response.Listener<MySportsTeam>() {
            @Override
            public void onResponse(MySportsTeam response) {
                mIndicatorLayout.hideActivityIndicator();
                // setMyClub treats a null team or one with an empty name as no club.
                setMyClub(response);
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIndicatorLayout.hideActivityIndicator();
                // A failed load shows the same panel as having no club, and mMyClub keeps its old
                // value.
                view.findViewById(R.id.my_club_selected).setVisibility(View.GONE);
                view.findViewById(R.id.no_my_club_selected).setVisibility(View.VISIBLE);
            }
        });

        // One listener serves both the select and the edit button.
        View.OnClickListener selectClubClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MySportsTeamSelectionDialog dialog = MySportsTeamSelectionDialog.newInstance();
                dialog.show(getActivity(), mDataProvider, mMyClub, getChildFragmentManager(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Store the chosen team, then close the dialog either way
                        mDataProvider.setMyClub(dialog.getChosenTeam(), new Response.Listener<MySportsTeam>() {
                            @Override
                            public void onResponse(MySportsTeam response) {
                                // Shows the team picked in the dialog, not the server's response
                                // object.
                                setMyClub(dialog.getChosenTeam());
                                dialog.dismiss();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed save closes the dialog and leaves the shown club
                                // unchanged.
                                dialog.dismiss();
                            }
                        });
                    }
                });
            }
        };

        View selectClubButton = view.findViewById(R.id.select_my_club);
        selectClubButton.setOnClickListener(selectClubClickListener);

        View editClubButton = view.findViewById(R.id.my_club_edit_button);
        editClubButton.setOnClickListener(selectClubClickListener);

    }

    /**
     * Stores the club and switches the panels so that exactly one of the two is visible.
     */
    private void setMyClub(MySportsTeam myClub) {
        View view = getView();
        mMyClub = myClub;
        // A reply can arrive after the view is destroyed; mMyClub is still updated, but the view
        // is not touched.
        if (view == null) {
            return;
        }


        if (mMyClub != null && !Strings.isNullOrEmpty(mMyClub.getName())) {
            view.findViewById(R.id.no_my_club_selected).setVisibility(View.GONE);

            NetworkImageView clubLogo = (NetworkImageView) view.findViewById(R.id.my_club_logo);
            // The logo is fetched through the shared default image loader.
            clubLogo.setImageUrl(mMyClub.getLogoUrl(), Traxis.getDefaultImageLoader());

            TextView clubName = (TextView) view.findViewById(R.id.my_club_name);
            clubName.setText(mMyClub.getName());

            view.findViewById(R.id.my_club_selected).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.my_club_selected).setVisibility(View.GONE);
            view.findViewById(R.id.no_my_club_selected).setVisibility(View.VISIBLE);
        }
    }


}
