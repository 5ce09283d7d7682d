/*
 * Authorizes a token with an adult profile's PIN by putting a profile choice in front of a
 * ProfilePinAuthorizer delegate. authorize checks the token and keeps it in mToken. An adult
 * current profile goes straight to the delegate, while a child profile first loads the adult
 * profiles and shows them in a dialog that cannot be cancelled by default. The chosen profile is
 * passed to the delegate together with mToken. Results come back through listeners installed on
 * the delegate: success dismisses the dialog and reaches the caller's listener, and failure
 * dismisses it and starts again from authorize with the same token.
 */
package com.misadex.vision.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Preconditions;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthError;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.ui.common.AlertDialogBuilder;

public class AdultPinAuthorizer extends Authorizer<TokenInfo> {

    private final ProfilePinAuthorizer mDelegate;
    private final Activity mActivity;
    private final Profile mProfile;
    /**
     * Kept by authorize so it can be given to the delegate and reused for the retry after a failed
     * PIN entry.
     */
    private TokenInfo mToken;
    /**
     * The chooser dialog while it is shown, and null otherwise, so both delegate callbacks can
     * dismiss it whichever path led to the delegate.
     */
    private AlertDialog mDialog;

    public AdultPinAuthorizer(Activity activity, Profile currentProfile, ProfilePinAuthorizer delegate, Listener<TokenInfo> listener, ErrorListener errorListener) {
        // The base class gets no listener; setListener below wires the caller's listener into the
        // delegate instead.
        super(null, errorListener);

        Preconditions.checkNotNull(currentProfile);
        Preconditions.checkNotNull(activity);
        Preconditions.checkNotNull(delegate);

        mDelegate = delegate;
        mActivity = activity;
        mProfile = currentProfile;
        setListener(listener);
        mDelegate.setSwitchEnabled(true);

        // A failed PIN entry brings the adult profile chooser back up
        mDelegate.setErrorListener(new ErrorListener() {
            @Override
            public void onAuthorizationError(VolleyError error) {
                if (mDialog!=null) { mDialog.dismiss(); mDialog = null; }
                // Reuses the stored token, so a token that has expired meanwhile ends in an
                // invalid-token error instead of another chooser.
                authorize(mToken, null, null);
            }
        });
    }

    @Override
    public void setListener(final Listener<TokenInfo> listener) {
        // mDelegate is still null for any call made before the constructor assigns it, and such a
        // call wires nothing; the constructor therefore calls setListener again once the delegate
        // is set.
        if (mDelegate != null) {
            mDelegate.setListener(new Listener<TokenInfo>() {
                @Override
                public void onAuthorization(TokenInfo token) {
                    if (mDialog!=null) { mDialog.dismiss(); mDialog = null; }
                    listener.onAuthorization(token);
                }
            });
        }
    }

    @Override
    public void authorize(TokenInfo token, String ignored1, String ignored2) {
        // A null or expired token fails at once, leaving mToken and the delegate untouched.
        if (token == null || token.isExpired()) {
            deliverError(AuthError.invalidToken(token));

        } else {
            mToken = token;
            loadAdultProfilesAndPresentChooser();
        }
    }

    private void loadAdultProfilesAndPresentChooser() {
        // An adult current profile needs no choice, so its own PIN is asked for.
        if (!mProfile.isChildProfile) {
            selectProfile(mProfile);

        } else {
            // Requests adult profiles only; the request is tagged with TAG, and a failed load is
            // passed straight on as the error.
            SSO.add(ProfileListAdapter.createRequest(
                    mActivity, R.layout.menu_item, ProfileListAdapter.ADULT_ONLY,
                    new Response.Listener<ProfileListAdapter>() {
                        @Override
                        public void onResponse(ProfileListAdapter adapter) {
                            presentChooser(adapter);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            deliverError(error);
                        }
                    }
            ), TAG);
        }
    }

    private void presentChooser(final ArrayAdapter<Profile> adapter) {
        mDialog = new AlertDialogBuilder<>(mActivity)
                .setTitle(R.string.prompt_adult_pin)
                .setCancelable(false)
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel rather than dismiss, so the cancel listener fires and reports the
                        // user abort.
                        dialog.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        deliverError(AuthError.userAborted());
                    }
                }).setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Profile profile = adapter.getItem(which);
                        // The delegate's title names the adult profile whose PIN is being asked
                        // for.
                        mDelegate.setTitle(profile.nickname);
                        selectProfile(profile);
                    }
                }).show();
    }

    private void selectProfile(Profile profile) {
        mDelegate.authorize(mToken, profile, true);
    }
}
