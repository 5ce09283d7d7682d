/*
 * Shows the logged-in profile's nickname, email, mobile number and PIN switches, and sends each
 * edit to the server. Every write goes through mProvider.provideManagementContext with an
 * Authorizer.Listener, which runs an UpdateProfileFacade call on the SSO default queue using the
 * AuthContext it receives. mProvider is set in onAttach from the parent fragment or the activity
 * and cleared in onDetach. mProfile is first taken from the provider, then replaced in
 * onViewCreated by the AuthManager profile context. Deleting a profile is a chain: a
 * linked-profile lookup, a confirmation dialog, deletion of the profile's private recordings,
 * deletion of the profile, a fresh profile list, and finally a logout and a restart of
 * LoginActivity.
 */
package com.misadex.vision.ui.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.AuthType;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;
import ch.brironex.tv.data.traxis.model.Recording;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Preconditions;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.requests.DeleteProfileRequest;
import com.misadex.vision.sso.requests.GetProfilesRequest;
import com.misadex.vision.sso.requests.ProfileNameCache;
import com.misadex.vision.sso.requests.UpdateProfileFacade;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.CustomerPrivateRecordingsRequest;
import com.misadex.vision.traxis.requests.DeleteMultipleRecordingsRequest;
import com.misadex.vision.traxis.requests.LinkedProfileRequest;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.EditTextDialog;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVPINInput;
import com.misadex.vision.ui.login.LoginActivity;
import com.misadex.vision.ui.login.PinDialogBuilder;
import com.misadex.vision.ui.style.ActionBarUtil;
import com.misadex.vision.util.MobileNumberUtils;

import java.util.List;

/**
 * Allows to edit user profile information.
 */
public class ProfileFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Tags stored on the three switches so the single shared onCheckedChanged can tell which PIN
     * setting was toggled; the values must stay distinct from each other.
     */
    private static final String TAG_PROFILE_AUTH = "profileAuth";
    private static final String TAG_ADULT_AUTH = "adultAuth";
    private static final String TAG_PURCHASE_AUTH = "purchaseAuth";
    /**
     * Fragment-manager tag shared by all three edit dialogs.
     */
    private static final String TAG_DIALOG = "dialog";

    /**
     * Profile being edited. onAttach sets it from the provider, then onViewCreated replaces it
     * with the user info of the current AuthManager profile context.
     */
    private Profile mProfile;
    /**
     * Supplies the authorization context for every update. It is non-null only between onAttach
     * and onDetach.
     */
    private ManagementContextProvider mProvider;

    /**
     * Latest text typed into the change-PIN dialog. It is reset to null when the dialog opens and
     * again after the server accepts the new PIN.
     */
    private String mNewPin;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_profile_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AuthContext<Profile> current = AuthManager.getInstance().getProfileContext();
        mProfile = current.userInfo;
        // Fails at once if there is no logged-in profile, because every view set up below
        // dereferences mProfile.
        Preconditions.checkNotNull(mProfile);

        final TextView nickEdit = (TextView)view.findViewById(R.id.profile_name);
        nickEdit.setText(mProfile.nickname);
        nickEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditTextDialog dialog =
                        EditTextDialog.newNicknameInstance(R.string.settings_profile_edit_name, mProfile.nickname);
                dialog.show(getFragmentManager(), TAG_DIALOG);
                dialog.setOnTextChangeListener(new EditTextDialog.OnTextChangeListener() {
                    @Override
                    public void onTextChange(EditTextDialog editTextDialog, final String newText) {
                        // Runs once the full profile list has been fetched with the subscriber
                        // token. It returns early when mProvider is null, because the fragment may
                        // have detached while the request was pending and saveNickname would then
                        // dereference a null provider.
                        final Response.Listener<List<Profile>> listener = new Response.Listener<List<Profile>>() {
                            @Override
                            public void onResponse(List<Profile> list) {
                                if (mProvider == null) {
                                    return;
                                }
                                // Example: if the list holds another profile named "Anna" and
                                // newText is "anna", compareToIgnoreCase returns 0, so an alert is
                                // shown and nothing is saved. Changing only the case of this
                                // profile's own name is accepted, because its own id is skipped.
                                boolean editAccepted = true;
                                for (Profile profile : list) {
                                    // Any other profile in the list with the same name, ignoring
                                    // case, rejects the edit. This profile is excluded.
                                    if (!mProfile.id.equals(profile.id)
                                            && newText.compareToIgnoreCase(profile.nickname) == 0) {
                                        new AlertDialogBuilder<>(getActivity())
                                                .setTitle(R.string.wizard_incorrect_name_dialog_title)
                                                .setMessage(R.string.wizard_not_unique_name_dialog_text)
                                                .setCancelable(false)
                                                .setPositiveButton(R.string.action_ok, null)
                                                .show();

                                        editAccepted = false;
                                        break;
                                    }
                                }
                                // The label is updated and the save started only after the whole
                                // list has passed the check, so at most one alert is shown.
                                if (editAccepted){
                                    nickEdit.setText(newText);
                                    saveNickname(newText);
                                }
                            }
                        };
                        // The duplicate-name check runs on the server's current list, not on
                        // cached names, so profiles created elsewhere are also taken into account.
                        final GetProfilesRequest getProfilesRequest =
                                new GetProfilesRequest(AuthManager.getInstance().getSubscriberToken(), listener,
                                        new ErrorListener(getActivity()) {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // A failed fetch shows an alert and leaves both the
                                                // label and the saved name unchanged.
                                                showAlert(error, error.getMessage());
                                            }
                                        });
                        SSO.add(getProfilesRequest);
                    }
                });
            }
        });

        final TextView emailEdit = (TextView)view.findViewById(R.id.email);
        emailEdit.setText(mProfile.email);
        // Email and mobile can be edited only on non-main profiles. For the main profile no click
        // listener is set and the compound drawables are cleared.
        if (!mProfile.isMainProfile) {
            emailEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final EditTextDialog dialog =
                            EditTextDialog.newEmailInstance(R.string.settings_profile_edit_email, mProfile.email);
                    dialog.show(getFragmentManager(), TAG_DIALOG);
                    dialog.setOnTextChangeListener(new EditTextDialog.OnTextChangeListener() {
                        @Override
                        public void onTextChange(EditTextDialog editTextDialog, String newText) {
                            // The label changes immediately. If the save fails, ErrorListener
                            // reports the error but the text is not reverted.
                            emailEdit.setText(newText);
                            saveEmail(newText);
                        }
                    });
                }
            });
        } else {
            emailEdit.setCompoundDrawables(null, null, null, null);
        }

        final TextView phoneEdit = (TextView)view.findViewById(R.id.mobile);
        // The formatted number is only for display; the raw text from the dialog is what gets
        // saved.
        phoneEdit.setText(MobileNumberUtils.formatNumber(mProfile.mobile));
        if (!mProfile.isMainProfile) {
            phoneEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final EditTextDialog dialog =
                            EditTextDialog.newPhoneInstance(R.string.settings_profile_edit_mobile, mProfile.mobile);
                    dialog.show(getFragmentManager(), TAG_DIALOG);
                    dialog.setOnTextChangeListener(new EditTextDialog.OnTextChangeListener() {
                        @Override
                        public void onTextChange(EditTextDialog editTextDialog, String newText) {
                            phoneEdit.setText(MobileNumberUtils.formatNumber(newText));
                            savePhone(newText);
                        }
                    });
                }
            });
        } else {
            phoneEdit.setCompoundDrawables(null, null, null, null);
        }

        final Switch profile_pin = (Switch)view.findViewById(R.id.profile_protection_pin);
        profile_pin.setTag(TAG_PROFILE_AUTH);
        // The switch is on for any auth type other than NoPinRequired.
        profile_pin.setChecked(mProfile.profileAuthType != AuthType.NoPinRequired);
        // The listener is attached after setChecked, so setting the initial state does not send an
        // update request.
        profile_pin.setOnCheckedChangeListener(this);

        final Switch adult_pin = (Switch)view.findViewById(R.id.adult_pin);
        adult_pin.setTag(TAG_ADULT_AUTH);

        // Child profiles get no adult switch. It is hidden and has no listener, so TAG_ADULT_AUTH
        // never reaches onCheckedChanged for them.
        if (mProfile.isChildProfile) {
            adult_pin.setVisibility(View.GONE);
        } else {
            adult_pin.setVisibility(View.VISIBLE);
            adult_pin.setChecked(mProfile.adultAuthType != AuthType.NoPinRequired);
            adult_pin.setOnCheckedChangeListener(this);
        }

        final Switch purchase_pin = (Switch)view.findViewById(R.id.purchase_pin);
        purchase_pin.setTag(TAG_PURCHASE_AUTH);
        purchase_pin.setChecked(mProfile.purchaseAuthType != AuthType.NoPinRequired);
        purchase_pin.setOnCheckedChangeListener(this);

        view.findViewById(R.id.action_change_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { changePin(); }
        });

        //hide delete item if current profile is main

        final TextView actionDelete = (TextView)view.findViewById(R.id.action_delete);
        final TextView deleteProfileInfo = (TextView) view.findViewById(R.id.delete_profile_information);
        if (!mProfile.isMainProfile) {
            actionDelete.setText(getString(R.string.settings_action_delete_profile, mProfile.nickname));
            actionDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before confirming, asks Traxis for the profile ids linked under "HGW". If
                    // this profile's id is among them, the confirmation also includes the
                    // start-profile warning.
                    LinkedProfileRequest name = new LinkedProfileRequest("HGW",
                            AuthManager.getInstance().getProfileContext(),
                            new Response.Listener<List<String>>() {
                                @Override
                                public void onResponse(List<String> response) {
                                    boolean isStartProfile = false;
                                    for (String profileId : response) {
                                        if (mProfile.id.equals(profileId)) {
                                            isStartProfile = true;
                                            break;
                                        }
                                    }
                                    askToDeleteProfile(isStartProfile);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // If the lookup fails, the plain confirmation is still shown, so a
                            // network error does not block deletion.
                            askToDeleteProfile(false);
                        }
                    }
                    );
                    Traxis.add(name);
                }
            });
            // The explanation names the main profile, taken from ProfileNameCache.
            deleteProfileInfo.setText(getActivity().getResources().getString(R.string.settings_text_delete_profile,
                    ProfileNameCache.getInstance().getMainName()));
            deleteProfileInfo.setVisibility(View.VISIBLE);
        } else {
            actionDelete.setVisibility(View.GONE);
            deleteProfileInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBarUtil.setTitle(getActivity(), getString(R.string.settings_profile_information));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A parent fragment takes precedence over the activity as the provider.
            if (getParentFragment() != null) {
                mProvider = (ManagementContextProvider)getParentFragment();
            } else {
                mProvider = (ManagementContextProvider)activity;
            }

            // This is only the first value; onViewCreated replaces it with the AuthManager profile
            // context's user info.
            mProfile = mProvider.getInitialProfile();
        } catch (ClassCastException e) {
            // Rethrown with a message naming the interface that the host must implement.
            throw new ClassCastException("parentFragment or activity must implement " + ManagementContextProvider.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that late network callbacks can detect the detach. Only the nickname-check
        // listener tests for it.
        mProvider = null;
        super.onDetach();
    }

    @Override
    public void onCheckedChanged(final CompoundButton btn, final boolean requiresPin) {
        btn.setEnabled(false);

        final Authorizer.Listener<AuthContext<Profile>> manager = new Authorizer.Listener<AuthContext<Profile>>() {
            @Override
            public void onAuthorization(final AuthContext<Profile> ctx) {

                final UpdateProfileFacade client = new UpdateProfileFacade(ctx.userInfo, SSO.getDefaultQueue());
                final ErrorListener errorListener = new ErrorListener(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btn.setEnabled(true);
                    }
                });
                final Response.Listener<Profile> cb = new Response.Listener<Profile>() {
                    @Override
                    public void onResponse(Profile profile) {
                        btn.setEnabled(true);
                    }
                };
                // Dispatches on the tag set in onViewCreated. An unknown tag is passed to the same
                // error listener as a VolleyError, so the switch is handled exactly as for a
                // failed request.
                if (TAG_PROFILE_AUTH.equals(btn.getTag())) {
                    client.updateProfilePinRequired(requiresPin, ctx.token, cb, errorListener);
                } else if (TAG_PURCHASE_AUTH.equals(btn.getTag())) {
                    client.updatePurchasePinRequired(requiresPin, ctx.token, cb, errorListener);
                } else if (TAG_ADULT_AUTH.equals(btn.getTag())) {
                    client.updateAdultPinRequired(requiresPin, ctx.token, cb, errorListener);

                } else {
                    errorListener.onErrorResponse(new VolleyError("Invalid android.widget.Switch tag: " + btn.getTag()));
                }
            }
        };
        mProvider.provideManagementContext(manager);
    }

    /**
     * Sends the new nickname with no success callback; only errors are reported. Unlike saveEmail,
     * it does not update mProfile.
     */
    private void saveNickname(final String newText) {

        final Authorizer.Listener<AuthContext<Profile>> manager = new Authorizer.Listener<AuthContext<Profile>>() {
            @Override
            public void onAuthorization(AuthContext<Profile> authenticationContext) {

                new UpdateProfileFacade(authenticationContext.userInfo, SSO.getDefaultQueue())
                .updateName(newText, authenticationContext.token, null,
                        new ErrorListener(getActivity()));
            }
        };
        mProvider.provideManagementContext(manager);
    }

    private void saveEmail(final String newText) {

        final Authorizer.Listener<AuthContext<Profile>> manager = new Authorizer.Listener<AuthContext<Profile>>() {
            @Override
            public void onAuthorization(AuthContext<Profile> authenticationContext) {

                new UpdateProfileFacade(authenticationContext.userInfo, SSO.getDefaultQueue())
                        .updateEmail(newText, authenticationContext.token, null,
                                new ErrorListener(getActivity()));
            }
        };
        mProvider.provideManagementContext(manager);
        // The local copy is updated without waiting for the server, so reopening the email dialog
        // shows the new value.
        mProfile.setEmail(newText);
    }

    /**
     * Sends the raw mobile text with no success callback. mProfile.mobile is not changed here, so
     * the dialog keeps showing the value loaded at view creation.
     */
    private void savePhone(final String newText) {

        final Authorizer.Listener<AuthContext<Profile>> manager = new Authorizer.Listener<AuthContext<Profile>>() {
            @Override
            public void onAuthorization(AuthContext<Profile> authenticationContext) {

                new UpdateProfileFacade(authenticationContext.userInfo, SSO.getDefaultQueue())
                        .updateMobile(newText, authenticationContext.token, null,
                                new ErrorListener(getActivity()));
            }
        };
        mProvider.provideManagementContext(manager);
    }

    /**
     * Uses the AuthContext captured when the change-PIN dialog was opened. mNewPin is cleared only
     * when the server responds with success.
     */
    private void savePin(final String newPin, final AuthContext<Profile> ctx) {

        new UpdateProfileFacade(ctx.userInfo, SSO.getDefaultQueue())
            .updatePin(newPin, ctx.token, new Response.Listener<Profile>() {
                @Override
                public void onResponse(Profile profile) {
                    mNewPin = null;
                }
            }, new ErrorListener(getActivity()));
    }

    private void changePin() {
        final Authorizer.Listener<AuthContext<Profile>> cb = new Authorizer.Listener<AuthContext<Profile>>() {
            @Override
            public void onAuthorization(final AuthContext<Profile> ctx) {
                // Cleared so that a PIN typed in an earlier dialog cannot be saved from this one.
                mNewPin = null;
                new PinDialogBuilder(getActivity())
                        .setTitle(R.string.prompt_change_pin)
                        .setMessage(getString(R.string.settings_profile_change_pin_for, mProfile.nickname))
                        .setOnPinChangedListener(new QLVPINInput.OnPINChangedListener() {
                            @Override
                            public void onPINChanged(CharSequence pin, boolean completed) {
                                // Stores the current text on every change, whether or not the
                                // input is complete, so OK saves whatever has been entered. If
                                // nothing was typed, mNewPin is still null.
                                mNewPin = pin.toString();
                            }
                        })
                        .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                savePin(mNewPin, ctx);
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        };
        mProvider.provideManagementContext(cb);
    }


    /**
     * Builds the message as the optional start-profile warning, a blank line, then the general
     * deletion text naming the main profile. Only OK starts the deletion chain.
     */
    private void askToDeleteProfile(boolean isStartProfile) {
        StringBuilder message = new StringBuilder();
        if (isStartProfile) {
            message.append(getString(R.string.prompt_confirm_delete_start_profile_text));
            message.append("\n\n");
        }

        message.append(getString(R.string.prompt_confirm_delete_profile_text, ProfileNameCache.getMainProfileName()));

        new AlertDialogBuilder<>(getActivity())
                .setTitle(getString(R.string.prompt_confirm_delete_profile, mProfile.nickname))
                .setMessage(message.toString())
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteProfileAndPrivateRecordings();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Fetches the current profile's private recordings and deletes them all in one request.
     * deleteProfile runs only after that request succeeds, or directly when the list is empty. If
     * either request fails, ErrorListener reports it and the profile is kept.
     */
    private void deleteProfileAndPrivateRecordings() {
        CustomerPrivateRecordingsRequest privateRecordingsRequest = new CustomerPrivateRecordingsRequest(
                AuthManager.getInstance().getProfileContext(), new Response.Listener<List<Recording>>() {
                    @Override
                    public void onResponse(List<Recording> response) {
                        if (response.size() > 0) {
                            // Example: with three recordings, ids gets length 3 and is filled in
                            // list order at indexes 0, 1 and 2.
                            String[] ids = new String[response.size()];
                            int i = 0;
                            for (Recording recording : response) {
                                ids[i] = recording.id;
                                i++;
                            }
                            Traxis.add(new DeleteMultipleRecordingsRequest(ids,
                                    AuthManager.getInstance().getProfileContext(), new Response.Listener<Void>() {
                                @Override
                                public void onResponse(Void response) {
                                    deleteProfile();
                                }
                            }, new ErrorListener(getActivity())));
                        } else {
                            deleteProfile();
                        }
                    }
                }, new ErrorListener(getActivity())
        );

        Traxis.add(privateRecordingsRequest);
    }

    /**
     * Deletes the profile with the token from the provider's context. On success it fetches the
     * profile list again with the subscriber token to find the main profile's id. If the profile
     * deletion itself fails, the error is only reported and there is no logout.
     */
    private void deleteProfile() {
        final Authorizer.Listener<AuthContext<Profile>> cb = new Authorizer.Listener<AuthContext<Profile>>() {
            @Override
            public void onAuthorization(AuthContext<Profile> ctx) {
                final TokenInfo token = ctx.token;
                SSO.add(new DeleteProfileRequest(token, new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {

                        SSO.add(new GetProfilesRequest(AuthManager.getInstance().getSubscriberToken(), new Response.Listener<List<Profile>>() {
                            @Override
                            public void onResponse(List<Profile> response) {
                                String mainProfileId = null;
                                for (Profile profile : response) {
                                    if (profile.isMainProfile) {
                                        mainProfileId = profile.id;
                                        break;
                                    }
                                }
                                // Logs out the deleted profile before LoginActivity is started,
                                // whichever branch follows.
                                AuthManager.getInstance().logoutProfile();

                                if (mainProfileId != null) {
                                    // When a main profile is found, login is started for that
                                    // profile's settings information. Finishing this activity
                                    // removes the deleted profile's settings from the back stack.
                                    getActivity().startActivity(LoginActivity.createIntentForSettingsProfileInformation(mainProfileId, false));
                                    getActivity().finish();
                                } else {
                                    // With no main profile in the list, the plain login screen is
                                    // started instead.
                                    getActivity().startActivity(LoginActivity.createIntent());
                                    getActivity().finish();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // If the profile list cannot be fetched, the code still logs out
                                // and falls back to the plain login screen, because the profile
                                // has already been deleted.
                                AuthManager.getInstance().logoutProfile();
                                getActivity().startActivity(LoginActivity.createIntent());
                                getActivity().finish();
                            }
                        }));
                    }
                }, new ErrorListener(getActivity())));
            }
        };
        mProvider.provideManagementContext(cb);

    }
}
