package com.misadex.vision.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.traxis.model.ChannelList;

import com.android.volley.Request;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.common.QLVPINInput;
import com.misadex.vision.ui.common.ThemeService;
import com.misadex.vision.ui.login.LoginActivity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.sso.SsoStandIn;

/**
 * The settings jobs as a phone runs them, signed in through the login screen: the hub from the main
 * menu's Settings entry, each page in the SettingsDetailActivity its entry opens; every change is
 * read back from the stand-in that keeps it (SSO: profile fields and PINs; Traxis: properties,
 * periods, lists, blocked channels, opt-in).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The main profile's PIN, taken from the test account's properties.
     */
    private static final String PIN = App.ACCOUNT.getProperty("main.pin");
    /**
     * The PIN every profile made by signInToAddedProfile gets, and the one entered at its PIN
     * prompts.
     */
    private static final String ADDED_PIN = "4321";

    /**
     * Set only by signInToAddedProfile; it stays null in tests that use the main profile alone,
     * and tearDown then skips the removal.
     */
    private SsoStandIn.Profile added;

    @After
    public void tearDown() {
        if (added != null) {
            App.sso().removeProfile(added.id);
        }
    }

    /** Signs in to a second profile of the account, made for this test; the app then starts its main screen. */
    private void signInToAddedProfile(String nickname) {
        added = App.sso().addProfile(nickname, false, ADDED_PIN);
        LoginActivity login = App.launch();
        App.signIn(login);
        App.choose(login, nickname);
        // Signing in ends by starting the main screen; that started activity is the signal that
        // the sign-in finished.
        App.await("the main screen", () -> shadowOf(App.application()).getNextStartedActivity() != null);
    }

    /**
     * A settings page as a phone opens it from the settings menu (SettingsFragment's tap on an entry makes this
     * intent); for an entry behind the management PIN the PIN is asked first, through the page host's own gate.
     */
    private static ActivityController<SettingsDetailActivity> openPage(int entryId, String pin) {
        ActivityController<SettingsDetailActivity> controller = Robolectric.buildActivity(SettingsDetailActivity.class,
                SettingsDetailActivity.createIntent(App.application(), entryId).setPackage(App.application().getPackageName())).setup();
        SettingsDetailActivity detail = controller.get();
        // A null PIN opens the page without going through the gate; some pages ask for a PIN
        // later, at the change itself.
        if (pin != null) {
            // Asking for a management context with an empty callback is enough to bring up the PIN
            // dialog that enterPin then answers.
            detail.provideManagementContext(context -> { });
            enterPin(pin);
            App.await("the management token", () -> AuthManager.getInstance().getManagementToken() != null);
        }
        // The page is ready only once the fragment in the content container has created its view.
        App.await("the settings page", () -> detail.getFragmentManager().findFragmentById(R.id.content) != null
                && detail.getFragmentManager().findFragmentById(R.id.content).getView() != null);
        return controller;
    }

    private static View page(ActivityController<SettingsDetailActivity> controller) {
        // Assumes openPage has already waited for this fragment and its view.
        return controller.get().getFragmentManager().findFragmentById(R.id.content).getView();
    }

    /** The main menu's Settings entry. */
    private static SettingsFragment openSettings(MainActivity main) {
        main.findViewById(R.id.menu_settings).performClick();
        // The menu counts as open only when the content fragment is a SettingsFragment whose
        // account-info entry exists.
        App.await("the settings menu", () -> {
            Fragment content = main.getFragmentManager().findFragmentById(R.id.content);
            return content instanceof SettingsFragment && content.getView() != null
                    && content.getView().findViewById(R.id.settings_account_info) != null;
        });
        return (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.content);
    }

    private static void enterPin(String pin) {
        // Waits for a shown dialog that has a PIN field, since the PIN dialog appears
        // asynchronously.
        App.await("the PIN dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.pin) != null);
        shadowOf(Looper.getMainLooper()).idle(); // the dialog wires its PIN field once shown
        QLVPINInput input = ShadowDialog.getLatestDialog().findViewById(R.id.pin);
        // The whole PIN is typed into each EditText child of the PIN input, so the count of such
        // children does not matter.
        for (int i = 0; i < input.getChildCount(); i++) {
            if (input.getChildAt(i) instanceof EditText) {
                ((EditText) input.getChildAt(i)).setText(pin);
            }
        }
    }

    /** Types into the text field of the dialog on top and presses its OK. */
    private static void answerDialog(String text) {
        App.await("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Idles the main looper so the dialog finishes setting itself up before its field is
        // filled.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(text);
        dialog.findViewById(R.id.positive_button).performClick();
    }

    @Test
    public void hubOpensEntriesOnPhonesAndAsksTheManagementPinForProfileEntries() {
        MainActivity main = App.signInToMain();
        View menu = openSettings(main).getView();
        // The debug entry stays hidden while the debug menu preference is off.
        assertEquals(View.GONE, menu.findViewById(R.id.settings_debug_preferences).getVisibility());

        // account info needs no PIN: the customer number and the main profile
        menu.findViewById(R.id.settings_account_info).performClick();
        SettingsDetailActivity info = App.next(SettingsDetailActivity.class);
        // Account info opens without any management token being fetched.
        assertNull(AuthManager.getInstance().getManagementToken());
        TextView name = info.findViewById(R.id.main_profile_name);
        App.await("the account", () -> name != null && name.getText().length() > 0
                && ((TextView) info.findViewById(R.id.customer_number)).getText().length() > 0);
        assertEquals(App.ACCOUNT.getProperty("main.nickname"), name.getText().toString());
        // Back leaves the page, and the main screen is brought forward again so its menu can be
        // clicked.
        info.onBackPressed();
        App.toForeground(main);

        // profile information opens once the PIN gave a management token
        menu.findViewById(R.id.settings_profile_information).performClick();
        enterPin(PIN);
        SettingsDetailActivity detail = App.next(SettingsDetailActivity.class);
        assertTrue(detail.getFragmentManager().findFragmentById(R.id.content) instanceof ProfileFragment);
        assertEquals("management", App.sso().token(AuthManager.getInstance().getManagementToken().getToken()).type);
    }

    @Test
    public void debugPreferencesOpenWhenTheDebugMenuIsEnabled() {
        MainActivity main = App.signInToMain();
        // The preference is written before the settings menu is opened, so the menu sees it when
        // it is built.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pref_key_debug_menu_enabled", true).commit();
        View entry = openSettings(main).getView().findViewById(R.id.settings_debug_preferences);
        assertEquals(View.VISIBLE, entry.getVisibility());

        entry.performClick();
        SettingsDetailActivity detail = App.next(SettingsDetailActivity.class);
        Fragment page = detail.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(((PreferenceFragment) page).getPreferenceScreen().getPreferenceCount() > 0);
    }

    @Test
    public void profileFieldsAndPinLandOnTheSignInServer() {
        signInToAddedProfile("Bert");
        // Opened without the gate; the PIN is asked for when the name is changed.
        View page = page(openPage(R.id.settings_profile_information, null));

        page.findViewById(R.id.profile_name).performClick();
        answerDialog("Benno");
        enterPin(ADDED_PIN);
        App.await("the new name on the server", () -> "Benno".equals(added.nickname));
        page.findViewById(R.id.email).performClick();
        // No PIN is entered for the e-mail change.
        answerDialog("benno@example.org");
        App.await("the new name and e-mail on the server", () -> "Benno".equals(added.nickname) && "benno@example.org".equals(added.email));
        assertEquals("Benno", ((TextView) page.findViewById(R.id.profile_name)).getText().toString());

        page.findViewById(R.id.action_change_pin).performClick();
        enterPin("5678");
        App.await("the new PIN on the server", () -> "5678".equals(added.pin));
    }

    @Test
    public void deletingAProfileRemovesItAndSignsInToTheMainProfileAgain() {
        signInToAddedProfile("Ida");
        View page = page(openPage(R.id.settings_profile_information, ADDED_PIN));

        // Counts private-recording lookups before the deletion; exactly one more is expected after
        // it.
        int privateRecordingLookups = App.traxis().handled("get_private_recordings");
        // Remembers the dialog on top, so the wait below picks up the confirmation as a newer
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.action_delete).performClick();
        App.await("the confirmation", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        App.await("the profile gone from the sign-in server", () -> App.sso().profiles().stream().noneMatch(p -> p.id.equals(added.id)));
        assertEquals(1, App.traxis().handled("get_private_recordings") - privateRecordingLookups);
        // the app logs the profile out and starts the login for the main profile
        App.await("the login", () -> AuthManager.getInstance().getProfileToken() == null);
        Intent login = shadowOf(App.application()).getNextStartedActivity();
        assertEquals("ch.yuu.tv.auth.LOGIN", login.getAction());
        // The login intent is aimed at the main profile through its id extra.
        assertEquals(App.ACCOUNT.getProperty("main.id"), login.getStringExtra("ch.yuu.tv.EXTRA_ID"));
    }

    @Test
    public void parentalControlMakesAChildWithViewingPeriodsAndBlockedChannels() throws Exception {
        SsoStandIn.Profile main = App.sso().profiles().get(0);
        try {
            parentalControl(main);
        } finally {
            // The test turns the main profile's PIN protection on, so the finally block restores
            // it even if a step fails.
            main.pinProtected = false; // as the account was
        }
    }

    private void parentalControl(SsoStandIn.Profile main) {
        signInToAddedProfile("Cleo");
        View page = page(openPage(R.id.settings_parental_control, ADDED_PIN));
        // The channel list is enabled once the page has loaded its data.
        App.await("the channels", () -> page.findViewById(R.id.channels_list).isEnabled());

        page.findViewById(R.id.action_enable).performClick();
        App.await("the child flag on the sign-in server", () -> added.isChild);
        // with a child on the account, the adult profiles ask for their PIN
        App.await("the main profile PIN-protected", () -> main.pinProtected);
        // Turning the child flag on stores default viewing periods on the Traxis side.
        assertEquals("Su-Th 16:00-18:00; Fr,Sa 14:00-18:00", periods());

        page.findViewById(R.id.weekdays).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TimePicker) dialog.findViewById(R.id.start_time_picker)).setHour(7);
        dialog.findViewById(R.id.positive_button).performClick();
        App.await("the weekday period on the Traxis server", () -> "Su-Th 07:00-18:00; Fr,Sa 14:00-18:00".equals(periods()));

        // the allowed channels are chosen in BlockedChannelsActivity: the first one is blocked
        page.findViewById(R.id.channels_list).performClick();
        BlockedChannelsActivity blocked = App.next(BlockedChannelsActivity.class);
        ListView list = blocked.findViewById(R.id.list);
        App.await("the channels to block", () -> list.getAdapter() != null && list.getCount() > 0);
        Channel first = (Channel) list.getItemAtPosition(0);
        // Tapping the first channel blocks it, and the OK menu item saves the choice.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(blocked).clickMenuItem(R.id.action_ok);
        App.await("the blocked channel on the Traxis server", () -> blockedIds().contains(first.id));
        // After saving, the channel screen closes itself.
        App.await("the screen to close", blocked::isFinishing);
    }

    @Test
    public void timeShiftedTvOptInIsSwitchedOffAndOnForTheCustomer() throws Exception {
        // The customer's opt-in date and channels are saved, so the finally block can put them
        // back for other tests.
        Instant date = App.traxis().recordingOptInDate();
        Set<String> channels = App.traxis().optInChannels();
        try {
            signInToAddedProfile("Dora");
            String addAll = "add_multiple_channels_to_recording_optin_channel_list";
            int adds = App.traxis().handled(addAll);
            // the page's requests still open: a reply that comes after the switch is used changes the list again
            Set<Request<?>> open = App.openTraxisRequests();
            View page = page(openPage(R.id.settings_time_shifted_tv, null));
            Switch tstv = page.findViewById(R.id.switch_tstv);
            ListView list = page.findViewById(R.id.channel_list);
            // the switch follows the customer's opt-in; the list shows each replay channel once, as stored, and
            // opts none in anew
            App.await("the opt-in state", () -> tstv.isChecked() && open.isEmpty() && list.getAdapter() != null && list.getCount() > 0);
            Set<String> shown = new java.util.HashSet<>();
            for (int i = 0; i < list.getCount(); i++) {
                shown.add(((Channel) list.getItemAtPosition(i)).id);
            }
            // A set of ids as large as the list shows that no channel appears twice.
            assertEquals(list.getCount(), shown.size());
            // Opening the page must not send any add-channels request of its own.
            assertEquals(adds, App.traxis().handled(addAll));

            tstv.performClick();
            App.await("the opt-in cleared on the Traxis server", () -> App.traxis().recordingOptInDate() == null
                    && App.traxis().optInChannels().isEmpty() && list.getAdapter() == null);

            tstv.performClick();
            App.await("the replay channels opted in", () -> App.traxis().handled(addAll) == adds + 1 && open.isEmpty() && list.getAdapter() != null);
            assertTrue(list.getCount() > 0);
            for (int i = 0; i < list.getCount(); i++) {
                assertTrue(App.traxis().optInChannels().contains(((Channel) list.getItemAtPosition(i)).id));
            }
        } finally {
            App.traxis().restoreOptIn(date, channels);
        }
    }

    @Test
    public void languageAndContentsSaveTheAudioLanguageAndTheUnsubscribedChannelsSetting() throws Exception {
        signInToAddedProfile("Emil");
        View page = page(openPage(R.id.settings_language_and_contents, null));

        page.findViewById(R.id.audio_language).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().setItemChecked(2, true); // French
        dialog.findViewById(R.id.positive_button).performClick();
        // Saving the language asks for the profile's PIN.
        enterPin(ADDED_PIN);
        App.await("the audio language on the Traxis server", () -> "fr".equals(settings()
                .optJSONObject("AudioLanguagePreferences").optJSONArray("AudioLanguagePreference").optString(0)));

        page.findViewById(R.id.unsubscribed_channels_visibility).performClick();
        App.await("the channel setting on the Traxis server", () -> "true".equals(property("HideUnsubscribedChannels")));
    }

    @Test
    public void personalRecommendationsAreSwitchedOffForTheProfile() throws Exception {
        signInToAddedProfile("Finn");
        View page = page(openPage(R.id.settings_personal_recommendation, ADDED_PIN));
        Switch toggle = page.findViewById(R.id.action_toggle);
        // The switch starts checked once the profile's setting has loaded.
        App.await("the profile's setting", () -> toggle.isChecked());

        toggle.performClick();
        App.await("personalisation off on the Traxis server", () -> !settings().optBoolean("PersonalizationOptIn"));
    }

    @Test
    public void colourThemeIsSavedAndTheOpenScreensAreRecreated() throws Exception {
        signInToAddedProfile("Gina");
        SettingsDetailActivity detail = openPage(R.id.settings_color_scheme, ADDED_PIN).get();
        View page = detail.getFragmentManager().findFragmentById(R.id.content).getView();
        GridView themes = page.findViewById(R.id.themes);
        // Picks a theme other than the current one: if the current theme is the object at position
        // 0, position 1 is used, otherwise position 0.
        int other = ThemeService.getInstance().getTheme() == themes.getItemAtPosition(0) ? 1 : 0;
        ThemeService.ThemeDescriptor theme = (ThemeService.ThemeDescriptor) themes.getItemAtPosition(other);

        themes.performItemClick(themes.getChildAt(other), other, other);
        App.await("the colour on the Traxis server", () -> theme.themeKey.equals(property("ATP.Color")));
        // Themes are compared by identity with the descriptor shown in the grid.
        App.await("the new theme in use", () -> ThemeService.getInstance().getTheme() == theme);
        // Applying the theme recreates the screen, so the old activity ends up destroyed.
        App.await("the screen recreated", detail::isDestroyed);
    }

    @Test
    public void channelListIsCreatedFilledRenamedTrimmedAndDeleted() {
        signInToAddedProfile("Hugo");
        ActivityController<SettingsDetailActivity> detail = openPage(R.id.settings_channel_lists, ADDED_PIN);
        View page = page(detail);
        // The create button is enabled once the page has loaded the existing lists.
        App.await("the channel lists", () -> page.findViewById(R.id.btn_create_channel_list).isEnabled());

        page.findViewById(R.id.btn_create_channel_list).performClick();
        answerDialog("Hugos");
        EditChannelListActivity edit = App.next(EditChannelListActivity.class);
        ListView list = edit.findViewById(android.R.id.list);
        // a new list opens in the add mode, offering every channel
        App.await("the channels to add", () -> list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE && list.getCount() > 2);
        String first = ((Channel) list.getItemAtPosition(0)).id;
        String second = ((Channel) list.getItemAtPosition(1)).id;
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(edit).clickMenuItem(R.id.action_ok);
        App.await("the channels in the list on the Traxis server", () -> Arrays.asList(first, second).equals(channelsOf("Hugos")));

        // back on the settings page, the list is opened again and its first channel removed
        edit.onBackPressed();
        // Pausing and resuming the page makes it show the new list.
        detail.pause().resume();
        ListView lists = page.findViewById(R.id.channel_lists);
        App.await("the new list on the page", () -> position(lists, "Hugos") >= 0);
        // The position is looked up again each time, because the list may have changed since the
        // wait.
        lists.performItemClick(lists.getChildAt(position(lists, "Hugos")), position(lists, "Hugos"), 0);
        edit = App.next(EditChannelListActivity.class);
        ListView channels = edit.findViewById(android.R.id.list);
        App.await("the list's channels", () -> channels.getCount() == 2);
        // The remove button switches the list to remove mode; the tap then marks the first
        // channel, and OK saves.
        edit.findViewById(R.id.btn_remove_channel).performClick();
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        shadowOf(edit).clickMenuItem(R.id.action_ok);
        App.await("the first channel out of the list", () -> Arrays.asList(second).equals(channelsOf("Hugos")));

        edit.findViewById(R.id.btn_rename).performClick();
        answerDialog("Hugo-TV");
        App.await("the new name on the Traxis server", () -> channelsOf("Hugo-TV") != null);

        edit.findViewById(R.id.btn_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        // edit is reassigned above, so the lambda needs this separate variable that never changes.
        EditChannelListActivity deleted = edit;
        App.await("the list gone from the Traxis server", () -> channelsOf("Hugo-TV") == null && deleted.isFinishing());
    }

    private static int position(ListView lists, String name) {
        for (int i = 0; i < lists.getCount(); i++) {
            // Rows that are not ChannelList objects are skipped; -1 means no list with that name
            // is shown.
            if (lists.getItemAtPosition(i) instanceof ChannelList && name.equals(((ChannelList) lists.getItemAtPosition(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    /** The channel ids of the stand-in's list with this name, in order; null if there is none. */
    private static List<String> channelsOf(String name) {
        try {
            for (JSONObject list : App.traxis().channelLists().values()) {
                if (name.equals(list.getString("Name"))) {
                    List<String> ids = new ArrayList<>();
                    for (int i = 0; i < list.getJSONArray("channels").length(); i++) {
                        ids.add(list.getJSONArray("channels").getString(i));
                    }
                    return ids;
                }
            }
            return null;
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers, await conditions
            // included, need not handle it.
            throw new IllegalStateException(e);
        }
    }

    private String periods() {
        return settings().optString("ViewingPeriods");
    }

    private List<String> blockedIds() {
        // The blocked channel ids from the added profile's settings, in their stored order.
        JSONArray ids = settings().optJSONArray("BlockedChannels");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            list.add(ids.optString(i));
        }
        return list;
    }

    private String property(String name) {
        // Named properties are kept as an array of name and Value pairs. A missing name gives
        // null, which the callers' equals checks treat as no match.
        JSONArray props = settings().optJSONObject("NamedProperties").optJSONArray("Property");
        for (int i = 0; i < props.length(); i++) {
            if (name.equals(props.optJSONObject(i).optString("name"))) {
                return props.optJSONObject(i).optString("Value");
            }
        }
        return null;
    }

    /** The added profile's settings on the Traxis stand-in. */
    private JSONObject settings() {
        // Reads the profile in added, so this works only after signInToAddedProfile has run.
        return App.traxis().profileSettings(added.id);
    }
}
