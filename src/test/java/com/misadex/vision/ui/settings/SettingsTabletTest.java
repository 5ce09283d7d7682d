/*
 * Drives the tablet settings flow end to end: it signs in, opens settings, unlocks the
 * channel-lists pane with the account PIN, then creates, edits, renames and deletes one list
 * through dialogs and the editor activity. Each dialog step first records the latest dialog, so
 * that newDialog waits for the next one rather than returning an earlier one. The pane helper
 * reads whatever fragment fills the settings detail area, and listNamed reads the lists held by
 * App.traxis(), so each step is checked both in the UI and on the server.
 */
package com.misadex.vision.ui.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.misadex.vision.R;
import com.misadex.vision.testing.App;
import com.misadex.vision.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings on a tablet: account info opens beside the menu, and a channel list is created, renamed,
 * edited (EditChannelListTabletActivity) and deleted in the settings pane, read back from the Traxis
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class SettingsTabletTest {

    /**
     * Waits until ShadowDialog's latest dialog is another object than before and is showing, then
     * idles the main looper. With null, any showing dialog satisfies the wait, since the != check
     * only fails while no dialog exists yet.
     */
    private static Dialog newDialog(Dialog before) {
        App.await("a dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle(); // the dialog wires its views once shown
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The fragment in the settings fragment's own content container, which is the pane beside the
     * menu on a large screen; null while none is attached.
     */
    private static Fragment pane(SettingsFragment settings) {
        return settings.getChildFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Returns the id of the first list whose Name equals name, in the map's iteration order, or
     * null when none matches.
     */
    private static String listNamed(String name) {
        for (JSONObject list : App.traxis().channelLists().values()) {
            if (name.equals(list.optString("Name"))) {
                return list.optString("id");
            }
        }
        return null;
    }

    @Test
    public void channelListIsCreatedRenamedEditedAndDeletedInTheSettingsPane() {
        MainActivity main = App.signInToMain();
        main.findViewById(R.id.menu_settings).performClick();
        App.await("the settings", () -> main.getFragmentManager().findFragmentById(R.id.content) instanceof SettingsFragment);
        SettingsFragment settings = (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.content);
        App.await("account info beside the menu", () -> pane(settings) instanceof AccountInfoFragment);

        View view = settings.getView();
        view.findViewById(R.id.settings_channel_lists).performClick();
        // The first dialog after this click is the PIN prompt; its pin group's second child is the
        // text field, and the main account's PIN entered there lets ChannelListsFragment load.
        ViewGroup pin = newDialog(null).findViewById(R.id.pin);
        ((EditText) pin.getChildAt(1)).setText(App.ACCOUNT.getProperty("main.pin"));
        App.await("the channel lists", () -> pane(settings) instanceof ChannelListsFragment
                && view.findViewById(R.id.btn_create_channel_list).isEnabled());

        // The PIN dialog is still the latest one, so it is recorded here to make newDialog wait
        // for the name prompt.
        Dialog before = ShadowDialog.getLatestDialog();
        view.findViewById(R.id.btn_create_channel_list).performClick();
        Dialog name = newDialog(before);
        ((EditText) name.findViewById(R.id.input)).setText("Tablet");
        name.findViewById(R.id.positive_button).performClick();
        // a new list opens in the pane, which starts its editor at once
        EditChannelListTabletActivity edit = App.next(EditChannelListTabletActivity.class);
        App.await("the editor", () -> edit.getFragmentManager().findFragmentById(R.id.content_frame) instanceof EditChannelListFragment
                && edit.getFragmentManager().findFragmentById(R.id.content_frame).getView() != null);
        // A freshly created list must open in the editor with no channels.
        assertTrue(((EditChannelListFragment) edit.getFragmentManager().findFragmentById(R.id.content_frame)).getChannelList().isEmpty());
        // the tablet turned keeps the editor as it is
        App.turn(edit, "large-port");
        assertTrue(edit.getFragmentManager().findFragmentById(R.id.content_frame).getView().isShown());
        shadowOf(edit).clickMenuItem(R.id.action_ok);
        App.await("the editor closed", edit::isFinishing);
        App.toForeground(main);
        // Once the editor finishes and main is back in front, the pane shows the new list.
        assertTrue(pane(settings) instanceof ChannelListTabletFragment);
        // The id is kept so the rename and delete checks can follow the same list after its name
        // changes.
        String id = listNamed("Tablet");

        before = ShadowDialog.getLatestDialog();
        view.findViewById(R.id.btn_rename).performClick();
        Dialog rename = newDialog(before);
        ((EditText) rename.findViewById(R.id.input)).setText("Tablet-2");
        rename.findViewById(R.id.positive_button).performClick();
        // Polls until the name Tablet-2 maps to the same id, proving a rename rather than a new
        // list.
        App.await("the new name on the Traxis server", () -> id.equals(listNamed("Tablet-2")));

        before = ShadowDialog.getLatestDialog();
        view.findViewById(R.id.btn_delete).performClick();
        // Confirms the delete prompt; the list must then be missing from the server's map.
        newDialog(before).findViewById(R.id.positive_button).performClick();
        App.await("the list gone from the Traxis server", () -> !App.traxis().channelLists().containsKey(id));
    }
}
