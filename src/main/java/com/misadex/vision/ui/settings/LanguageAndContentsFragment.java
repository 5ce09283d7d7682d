/*
 * Settings page for the profile's audio language, the app's interface language and whether
 * unsubscribed channels are shown. Its host, the parent fragment if there is one and otherwise the
 * activity, must implement ManagementContextProvider, which supplies the starting profile and an
 * authorised context for server updates. Audio language and channel visibility are sent to the
 * server through UpdateProfileFacade; the view changes first and is restored on failure. The
 * interface language is stored only locally in shared preferences, applied to the application, and
 * then the main activity is reopened on this settings page.
 */
package com.misadex.vision.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Strings;
import com.misadex.vision.QLVision;
import com.misadex.vision.R;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.requests.UpdateProfileFacade;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVDialogFragment;
import com.misadex.vision.ui.common.QLVLabelledTextView;
import com.misadex.vision.ui.style.ActionBarUtil;
import com.misadex.vision.util.Localizer;

public class LanguageAndContentsFragment extends Fragment implements QLVDialogFragment.ResultDelegate, View.OnClickListener {

    /**
     * Marks the original-audio choice; the isNullOrEmpty checks treat it the same as a missing
     * language.
     */
    private static final String NO_LANG = "";

    /**
     * Positions in the audio_languages array; getSelectedLanguageIndex and
     * updateAudioLanguage(int) convert between these and ISO codes.
     */
    private static final int AUDIO_LANGUAGE_INDEX_GERMAN = 0;
    private static final int AUDIO_LANGUAGE_INDEX_ENGLISH = 1;
    private static final int AUDIO_LANGUAGE_INDEX_FRENCH = 2;
    private static final int AUDIO_LANGUAGE_INDEX_ITALIAN = 3;
    private static final int AUDIO_LANGUAGE_INDEX_ORIGINAL = 4;

    /**
     * Positions in the ui_languages array; only these two are acted on.
     */
    private static final int UI_LANGUAGE_INDEX_GERMAN = 0;
    private static final int UI_LANGUAGE_INDEX_ENGLISH = 1;

    /**
     * Audio language last confirmed by the server, used to skip unchanged choices and to restore
     * the label after a failed update.
     */
    private String mAudioLang;

    private QLVLabelledTextView mAudioLanguage;
    private QLVLabelledTextView mUILanguage;
    private Switch mUnsubscribedChannelsVisibility;

    private SharedPreferences mPreferences;
    private ManagementContextProvider mProvider;
    private Profile mProfile;

    // cstr

    public LanguageAndContentsFragment() {
        super();
    }

    public static LanguageAndContentsFragment createInstance() {
        return new LanguageAndContentsFragment();
    }

    // Fragment

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ActionBarUtil.setTitle(activity, getString(R.string.settings_language_and_contents));
        mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The parent fragment takes precedence; a host that does not implement the interface fails
        // here with a clearer message.
        try {
            if (getParentFragment() != null) {
                mProvider = (ManagementContextProvider) getParentFragment();
            } else {
                mProvider = (ManagementContextProvider) activity;
            }
            mProfile = mProvider.getInitialProfile();
        } catch (ClassCastException e) {
            throw new ClassCastException("parentFragment or activity must implement " + ManagementContextProvider.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_language_fragment, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a profile the page can show nothing, so the whole activity closes.
        if (mProfile == null) {
            getActivity().finish();
            return;
        }

        mAudioLanguage = (QLVLabelledTextView) view.findViewById(R.id.audio_language);
        mUILanguage = (QLVLabelledTextView) view.findViewById(R.id.ui_language);
        mUnsubscribedChannelsVisibility = (Switch) view.findViewById(R.id.unsubscribed_channels_visibility);
        mAudioLang = !Strings.isNullOrEmpty(mProfile.audioLanguage) ? mProfile.audioLanguage : NO_LANG;

        // Falls back to the Localizer language when no interface language has been saved.
        mUILanguage.setText(Localizer.getLanguageName(mPreferences.getString("pref_key_ui_language", Localizer.getLanguage())));
        if (!Strings.isNullOrEmpty(mAudioLang)) {
            mAudioLanguage.setText(Localizer.getLanguageName(mAudioLang));
        } else {
            mAudioLanguage.setText(R.string.no_audio);
        }

        mAudioLanguage.setOnClickListener(this);
        mUILanguage.setOnClickListener(this);
        mUnsubscribedChannelsVisibility.setOnClickListener(this);

        // Checked means shown, the inverse of the profile flag.
        mUnsubscribedChannelsVisibility.setChecked(!mProfile.hideUnsubscribedChannels);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released so the fragment stops holding on to the host after detaching.
        mProvider = null;
    }

    // QLVDialogFragment.ResultDelegate

    @Override
    public void onDialogPositive(QLVDialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void onDialogNegative(QLVDialogFragment dialog) {
        dialog.dismiss();
    }

    // View.OnClickListeners

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.audio_language:
                chooseAudioLanguage();
                break;
            case R.id.ui_language:
                chooseUILanguage();
                break;
            case R.id.unsubscribed_channels_visibility:
                // The switch has already toggled when onClick runs, so its new checked state is
                // inverted to get the flag to send: checking it sends hide = false.
                updateHideUnsubscribedChannelsProperty(!mUnsubscribedChannelsVisibility.isChecked());
                break;
        }
    }

    // Languages

    public int getSelectedLanguageIndex(String lang) {
        // Codes de, en, fr and it map to 0 to 3; anything else, including empty or null, maps to
        // 4. The interface dialog reuses this, and there de and en give 0 and 1, matching the
        // ui_languages positions.
        if ("de".equals(lang)) return AUDIO_LANGUAGE_INDEX_GERMAN;
        if ("en".equals(lang)) return AUDIO_LANGUAGE_INDEX_ENGLISH;
        if ("fr".equals(lang)) return AUDIO_LANGUAGE_INDEX_FRENCH;
        if ("it".equals(lang)) return AUDIO_LANGUAGE_INDEX_ITALIAN;
        return AUDIO_LANGUAGE_INDEX_ORIGINAL;
    }

    public void chooseAudioLanguage() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle(R.string.settings_attr_audio_language);
        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AlertDialog alertDialog = (AlertDialog) dialog;
                // getCheckedItemPosition gives -1 when nothing is checked, and
                // updateAudioLanguage(int) ignores that.
                int selectedLanguageIndex = alertDialog.getListView().getCheckedItemPosition();
                updateAudioLanguage(selectedLanguageIndex);
            }
        });
        builder.setNeutralButton(R.string.action_cancel, null);
        // Preselects the row for the current audio language; the item listener is null, so the
        // choice is read only when OK is pressed.
        builder.setSingleChoiceItems(R.array.audio_languages, getSelectedLanguageIndex(mAudioLang), null);
        builder.create().show();
    }

    public void chooseUILanguage() {
        // Reads the saved interface language, or the Localizer default, to preselect its row.
        int selectedLangIndx = getSelectedLanguageIndex(mPreferences.getString("pref_key_ui_language", Localizer.getLanguage()));
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle(R.string.settings_attr_ui_language);
        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AlertDialog alertDialog = (AlertDialog) dialog;
                int selectedLanguageIndex = alertDialog.getListView().getCheckedItemPosition();
                updateUILanguage(selectedLanguageIndex);
            }
        });
        builder.setNeutralButton(R.string.action_cancel, null);
        builder.setSingleChoiceItems(R.array.ui_languages, selectedLangIndx, null);
        builder.create().show();
    }

    /**
     * Turns a dialog row into a code; indices outside 0 to 4 match no case and change nothing.
     */
    private void updateAudioLanguage(int languageIndex) {
        switch (languageIndex) {
            case AUDIO_LANGUAGE_INDEX_GERMAN:
                updateAudioLanguage("de");
                break;
            case AUDIO_LANGUAGE_INDEX_ENGLISH:
                updateAudioLanguage("en");
                break;
            case AUDIO_LANGUAGE_INDEX_FRENCH:
                updateAudioLanguage("fr");
                break;
            case AUDIO_LANGUAGE_INDEX_ITALIAN:
                updateAudioLanguage("it");
                break;
            case AUDIO_LANGUAGE_INDEX_ORIGINAL:
                updateAudioLanguage(NO_LANG);
                break;
        }
    }

    /**
     * Only rows 0 and 1 act; any other index does nothing.
     */
    private void updateUILanguage(int languageIndex) {
        switch (languageIndex) {
            case UI_LANGUAGE_INDEX_GERMAN:
                updateUILanguage("de");
                break;
            case UI_LANGUAGE_INDEX_ENGLISH:
                updateUILanguage("en");
        }
    }

    /**
     * The label changes before the server answers, and an unchanged code sends no request.
     * Example: current de, choose fr: the label shows the name for fr at once and fr is sent;
     * success stores fr, while failure sets the label back to the name for de.
     */
    public void updateAudioLanguage(final String isoCode) {
        if (Strings.isNullOrEmpty(isoCode)) {
            mAudioLanguage.setText(R.string.no_audio);
        } else {
            mAudioLanguage.setText(Localizer.getLanguageName(isoCode));
        }

        if (mAudioLang == null || !mAudioLang.equals(isoCode)) {
            mProvider.provideManagementContext(new Authorizer.Listener<AuthContext<Profile>>() {
                @Override
                public void onAuthorization(AuthContext<Profile> auth) {
                    new UpdateProfileFacade(mProfile, Traxis.getDefaultQueue()).updateAudioLanguage(isoCode, auth.token,
                            new Response.Listener<Profile>() {
                                @Override
                                public void onResponse(Profile profile) {
                                    // Only a successful update moves mAudioLang, so a later
                                    // failure restores the label to the last confirmed value.
                                    mAudioLang = isoCode;
                                }
                            }, new Response.ErrorListener() {
                                // Built when the listener is created, so it holds the activity of
                                // that moment.
                                private final Response.ErrorListener mDelegate = new ErrorListener(getActivity());

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A failure restores the label to the stored language.
                                    if (Strings.isNullOrEmpty(mAudioLang)) {
                                        mAudioLanguage.setText(R.string.no_audio);
                                    } else {
                                        mAudioLanguage.setText(Localizer.getLanguageName(mAudioLang));
                                    }
                                    mDelegate.onErrorResponse(error);
                                }
                            });
                }
            });
        }
    }


    /**
     * Saves the choice locally only, applies the locale to the application, then reopens the main
     * activity on this settings page with FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing
     * main activity are cleared.
     */
    private void updateUILanguage(String shortLang) {
        mUILanguage.setText(Localizer.getLanguageName(shortLang));
        writeLanguageToPreferences("pref_key_ui_language", shortLang);
        QLVision application = (QLVision) getActivity().getApplication();
        application.setLocale(shortLang);
        startActivity(MainActivity.createIntentForSettingsLanguageAndContents().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * A null value removes the key so the default applies again; apply writes in the background.
     */
    private void writeLanguageToPreferences(String keyRes, String value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if (value == null) {
            editor.remove(keyRes);
        } else {
            editor.putString(keyRes, value);
        }
        editor.apply();
    }

    // Channel Visibility Preferences

    private void updateHideUnsubscribedChannelsProperty(final boolean hideUnsubscribedChannels) {
        // Disabled while the request runs so it cannot be toggled again; either outcome enables it
        // again.
        mUnsubscribedChannelsVisibility.setEnabled(false);
        mProvider.provideManagementContext(new Authorizer.Listener<AuthContext<Profile>>() {
            @Override
            public void onAuthorization(AuthContext<Profile> auth) {
                UpdateProfileFacade facade = new UpdateProfileFacade(mProfile, Traxis.getDefaultQueue());
                facade.updateHideUnsubscribedChannels(hideUnsubscribedChannels, auth.token,
                        new Response.Listener<Profile>() {
                            @Override
                            public void onResponse(Profile profile) {
                                mUnsubscribedChannelsVisibility.setEnabled(true);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                mUnsubscribedChannelsVisibility.setEnabled(true);
                                // Reverts the switch: after a check that sent hide = false,
                                // setChecked(false) unchecks it again.
                                mUnsubscribedChannelsVisibility.setChecked(hideUnsubscribedChannels);
                            }
                        });
            }
        });
    }

}
