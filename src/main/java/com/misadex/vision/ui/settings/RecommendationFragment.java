/*
 * Shows a switch that opts the user in or out of personal recommendations, and a button that
 * clears the recommendation history. The switch and button first take their state from the profile
 * held by AuthManager. Each resume reloads the profile with a ProfileRequest tagged with TAG, and
 * onStop cancels it. Both actions first ask the host's ManagementContextProvider for a management
 * auth context, then send the change through UpdateProfileFacade. The delete button is enabled
 * only while recommendations are on, and controls stay disabled while a request is in flight.
 */
package com.misadex.vision.ui.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Preconditions;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.requests.UpdateProfileFacade;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ProfileRequest;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.style.ActionBarUtil;
import com.misadex.vision.ui.style.Enabler;

/**
 * Registers itself as the switch's listener, so every user toggle reaches onCheckedChanged.
 */
public class RecommendationFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    public static RecommendationFragment newInstance() {
        return new RecommendationFragment();
    }

    /**
     * Serves both as a name and as the Traxis request tag, so cancelAll in onStop cancels only the
     * requests this fragment queued.
     */
    private static final String TAG = "RecommendationFragment";

    /**
     * Set in onAttach and cleared in onDetach. onCheckedChanged and clearHistory call it, so they
     * need the fragment to be attached.
     */
    private ManagementContextProvider mProvider;

    private View mDeleteBtn;

    private QLVActivityIndicatorLayout mProgressContainer;

    /**
     * First comes from the provider in onAttach, is replaced by AuthManager's profile in
     * onViewCreated, and is replaced again by the server's answer on each resume.
     */
    private Profile mProfile;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_recommendation_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressContainer = (QLVActivityIndicatorLayout) view.findViewById(R.id.progress_container);

        mProfile = AuthManager.getInstance().getProfileContext().userInfo;
        // Fails here with a NullPointerException when no profile is loaded, before
        // recommendationsEnabled is read.
        Preconditions.checkNotNull(mProfile);

        TextView descriptionText = (TextView) view.findViewById(R.id.description);
        // The string resource holds HTML markup; trim drops surrounding whitespace before parsing.
        descriptionText.setText(Html.fromHtml(getString(R.string.settings_text_personal_recommendation).trim()));

        Switch actionToggle = (Switch) view.findViewById(R.id.action_toggle);
        actionToggle.setChecked(mProfile.recommendationsEnabled);
        actionToggle.setOnCheckedChangeListener(this);

        mDeleteBtn = view.findViewById(R.id.action_delete);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearHistory();
            }
        });
        // The delete button mirrors the opt-in state: with recommendationsEnabled false the button
        // starts disabled.
        Enabler.toggleView(mDeleteBtn, mProfile.recommendationsEnabled);
    }

    @Override public void onStart() {
        super.onStart();
        ActionBarUtil.setTitle(getActivity(), getString(R.string.settings_personal_recommendation));
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // When nested, the parent fragment is the provider, even if the activity also
            // implements the interface.
            if (getParentFragment() != null) {
                mProvider = (ManagementContextProvider) getParentFragment();
            } else {
                mProvider = (ManagementContextProvider) activity;
            }
            mProfile = mProvider.getInitialProfile();
        } catch (ClassCastException e) {
            // Rethrown with a message that names the required interface.
            throw new ClassCastException("parentFragment or activity must implement " + ManagementContextProvider.class.getSimpleName());
        }
    }

    @Override public void onDetach() {
        mProvider = null;
        super.onDetach();
    }

    @Override public void onResume() {
        super.onResume();
        // The indicator stays visible until either the response listener or the error listener
        // hides it.
        mProgressContainer.showActivityIndicator();
        Traxis.add(new ProfileRequest(AuthManager.getInstance().getProfileContext(), new Response.Listener<Profile>() {

            @Override
            public void onResponse(Profile response) {
                mProfile = response;
                Switch actionToggle = (Switch) getView().findViewById(R.id.action_toggle);
                if (actionToggle != null) {
                    // The listener is detached so that setChecked does not call onCheckedChanged
                    // and send the loaded value back to the server. It is reattached right after.
                    actionToggle.setOnCheckedChangeListener(null);
                    actionToggle.setChecked(mProfile.recommendationsEnabled);
                    actionToggle.setOnCheckedChangeListener(RecommendationFragment.this);
                }

                mProgressContainer.hideActivityIndicator();
            }
        }, new ErrorListener(getActivity()) {

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                mProgressContainer.hideActivityIndicator();
            }
        }), TAG);
    }

    @Override public void onStop() {
        super.onStop();
        // Cancels pending requests with this tag, so their callbacks do not run after the fragment
        // stops.
        Traxis.cancelAll(TAG);
    }

    @Override public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Both controls are disabled until the update finishes, which blocks repeated toggles
        // while a request is pending.
        Enabler.disableView(mDeleteBtn);
        Enabler.disableView(buttonView);

        // The error path re-enables only the switch. The delete button stays disabled.
        final Authorizer.ErrorListener errorListener = new Authorizer.ErrorListener() {
            @Override public void onAuthorizationError(VolleyError error) {
                Enabler.enableView(buttonView);
            }
        };

        mProvider.provideManagementContext(new Authorizer.Listener<AuthContext<Profile>>() {
            @Override public void onAuthorization(AuthContext<Profile> profileContext) {
                new UpdateProfileFacade(profileContext.userInfo, Traxis.getDefaultQueue())
                        .updateRecommendationOptIn(isChecked, profileContext.token, new Response.Listener<Profile>() {
                            @Override public void onResponse(Profile profile) {
                                Enabler.enableView(buttonView);
                                // The button follows the new value: turning recommendations on
                                // (isChecked true) enables it, and turning them off disables it.
                                Enabler.toggleView(mDeleteBtn, isChecked);
                            }
                        }, new ErrorListener(getActivity(), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Dismissing the error dialog routes into the shared error
                                // listener with a null error.
                                errorListener.onAuthorizationError(null);
                            }
                        }));
            }
        });
    }

    /**
     * Disables the delete button, gets a management context from the provider, then asks
     * UpdateProfileFacade to clear the history with that context's token.
     */
    private void clearHistory() {
        Enabler.disableView(mDeleteBtn);

        final Authorizer.ErrorListener errorListener = new Authorizer.ErrorListener() {
            @Override public void onAuthorizationError(VolleyError error) {
                Enabler.enableView(mDeleteBtn);
            }
        };

        mProvider.provideManagementContext(new Authorizer.Listener<AuthContext<Profile>>() {
            @Override public void onAuthorization(AuthContext<Profile> profileContext) {
                // No success listener is passed, so only the error dialog's click re-enables the
                // button.
                new UpdateProfileFacade(profileContext.userInfo, Traxis.getDefaultQueue())
                        .clearRecommendationHistory(profileContext.token, null,
                                new ErrorListener(getActivity(), new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        errorListener.onAuthorizationError(null);
                                    }
                                }));
            }
        });
    }
}
