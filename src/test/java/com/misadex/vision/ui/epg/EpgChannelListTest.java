/*
 * Drives the guide's channel-list editing end to end through Robolectric. The test first builds a
 * two-channel list on the Traxis server with Reply sends that return the server's answer, then
 * opens the guide, picks the list by name and waits until its channels are rendered. Two helpers
 * read state from two sides: shownChannels reads the guide's adapter and onServer reads the
 * server's stored JSON, so each step can be checked both in the UI and on the server. Drag events
 * are built by hand and dispatched from the window's decor view, so the view hierarchy decides
 * which row receives the drop.
 */
package com.misadex.vision.ui.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.ChannelEventGroup;
import ch.brironex.tv.traxis.model.ChannelList;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.requests.AddChannelToChannelListRequest;
import com.misadex.vision.traxis.requests.CreateChannelListRequest;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.events.EventChannelAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

import stubs.traxis.TraxisServer.Reply;

/**
 * The profile's own channel list chosen in the TV guide and edited there: a long press on a channel
 * starts editing, a channel dragged in from "add channel" and one removed land on the Traxis
 * stand-in when the edit is confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgChannelListTest {

    /**
     * Resolves the guide list by id on every call, so a poll inside App.await sees whatever list
     * view is current at that moment.
     */
    private static ListView guide(MainActivity main) {
        return main.findViewById(R.id.event_list);
    }

    private static List<String> shownChannels(ListView list) {
        List<String> ids = new ArrayList<>();
        // The instanceof check sits in the loop condition, so a missing adapter or one that is not
        // yet an EventChannelAdapter yields an empty list instead of a failed cast; with a null
        // adapter instanceof is false and getCount is never reached.
        for (int i = 0; list.getAdapter() instanceof EventChannelAdapter && i < list.getAdapter().getCount(); i++) {
            ids.add(((ChannelEventGroup) list.getAdapter().getItem(i)).channel.id);
        }
        return ids;
    }

    private static List<String> onServer(String listId) {
        List<String> ids = new ArrayList<>();
        try {
            // Channel ids come back in the order the server stores them. A JSONException, for
            // example a missing "channels" key, is rethrown unchecked so the helper can be called
            // inside await lambdas.
            JSONArray channels = App.traxis().channelLists().get(listId).getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                ids.add(channels.getString(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }

    /** The window delivers a drag to the view under the point (local state: what is dragged). */
    private static void drag(View root, int action, Object what, float x, float y) {
        // Every event carries the same local state and coordinates. Dispatch starts at the decor
        // view, so x and y are window coordinates.
        DragEvent event = DragEventBuilder.newBuilder().setAction(action).setLocalState(what).setX(x).setY(y).build();
        root.dispatchDragEvent(event);
    }

    @Test
    public void aChannelDraggedInAndOneRemovedLandInTheProfilesList() {
        MainActivity main = App.signInToMain();
        AuthContext<Profile> profile = AuthManager.getInstance().getProfileContext();
        // the profile's own list, as Settings › Channel lists makes it
        Reply<ChannelList> created = new Reply<>();
        // The created list's id keys every later add request and every server lookup.
        String id = created.send(new CreateChannelListRequest("Evening", profile, created, created)).id;
        for (String channel : Arrays.asList("ch_eins", "ch_zwei")) {
            Reply<Boolean> added = new Reply<>();
            // The position argument is the list's current size on the server, so each channel is
            // appended: ch_eins goes to 0 and ch_zwei to 1, the order the guide is later expected
            // to show.
            added.send(new AddChannelToChannelListRequest(id, channel, onServer(id).size(), profile, added, added));
        }

        main.onMenuEntryClick(R.id.menu_epg);
        // lists(main) is evaluated on each poll because it returns null until the nested fragment
        // is attached; position returns -1 until Evening is loaded.
        App.await("the channel lists", () -> lists(main) != null && lists(main).getAdapter() != null
                && position(lists(main), "Evening") >= 0);
        main.findViewById(R.id.tab_channel_lists).performClick();
        ListView lists = lists(main);
        int evening = position(lists, "Evening");
        // performItemClick needs a row view, so getView with a null convertView builds one for the
        // position, which also serves as the id argument.
        lists.performItemClick(lists.getAdapter().getView(evening, null, lists), evening, evening);
        // Two laid-out child rows are required as well as the adapter order, because getChildAt(0)
        // is used next to start editing.
        App.await("the list's channels", () -> Arrays.asList("ch_eins", "ch_zwei").equals(shownChannels(guide(main)))
                && guide(main).getChildCount() == 2);

        // The long press on the first row's logo puts the guide into edit mode, which the
        // add-channel action and the remove buttons below rely on.
        guide(main).getChildAt(0).findViewById(R.id.event_group_logo).performLongClick();
        main.findViewById(R.id.action_add_channel).performClick();
        GridView grid = main.findViewById(R.id.channel_grid);
        // Waits until every grid item has a child view, so getChildAt(kids) below returns the cell
        // for that position.
        App.await("the channels to add", () -> grid.isShown() && grid.getChildCount() == grid.getAdapter().getCount());
        AddChannelAdapter channels = (AddChannelAdapter) grid.getAdapter();
        int kids = 0;
        // Loops until it reaches ch_kids, so the grid must contain that channel.
        while (!"ch_kids".equals(channels.getItem(kids).id)) {
            kids++;
        }
        // the list's own channels cannot be added again
        assertFalse(channels.isEnabled(0));

        // the kids' channel is pressed long and dropped on the list's first row
        Channel dragged = channels.getItem(kids);
        // Calling the long-click listener directly stands in for a long press on the kids' cell.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(kids), kids, kids);
        View root = main.getWindow().getDecorView();
        View first = guide(main).getChildAt(0);
        int[] at = new int[2];
        first.getLocationInWindow(at);
        // The drop point is the centre of the first guide row in window coordinates; a row at (0,
        // 300) sized 480 by 100 gives x 240 and y 350.
        float x = at[0] + first.getWidth() / 2f, y = at[1] + first.getHeight() / 2f;
        // Android delivers later drag events only to views that accepted ACTION_DRAG_STARTED.
        // LOCATION places the drag over the row before DROP, and ENDED closes the drag.
        drag(root, DragEvent.ACTION_DRAG_STARTED, dragged, x, y);
        drag(root, DragEvent.ACTION_DRAG_LOCATION, dragged, x, y);
        drag(root, DragEvent.ACTION_DROP, dragged, x, y);
        drag(root, DragEvent.ACTION_DRAG_ENDED, dragged, x, y);
        // The dropped channel takes the first row, pushing ch_eins to row 1 and ch_zwei to row 2.
        App.await("the dropped channel", () -> Arrays.asList("ch_kids", "ch_eins", "ch_zwei").equals(shownChannels(guide(main))));

        // the list's first channel, now in the second row, is removed
        guide(main).getChildAt(1).findViewById(R.id.remove_button).performClick();
        // The edit is confirmed through the OK menu item, after which the server's copy is polled.
        shadowOf(main).clickMenuItem(R.id.action_ok);
        // Checked on the server first and then in the guide: ch_eins is gone from both, and
        // ch_kids keeps the first place.
        App.await("the edited list on the Traxis server", () -> Arrays.asList("ch_kids", "ch_zwei").equals(onServer(id)));
        App.await("the edited list in the guide", () -> Arrays.asList("ch_kids", "ch_zwei").equals(shownChannels(guide(main))));
    }

    private static ListView lists(MainActivity main) {
        // Walks to the ChannelListsFragment nested in EPGMainFragment's child manager. The result
        // is null while either fragment is not yet added, which the await above tolerates.
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof EPGMainFragment) {
                for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                    if (child instanceof ChannelListsFragment) {
                        return ((ChannelListsFragment) child).getListView();
                    }
                }
            }
        }
        return null;
    }

    private static int position(ListView lists, String name) {
        // Returns the first index whose ChannelList name equals the given one, or -1 when none
        // matches.
        for (int i = 0; i < lists.getAdapter().getCount(); i++) {
            if (name.equals(((ChannelList) lists.getAdapter().getItem(i)).name)) {
                return i;
            }
        }
        return -1;
    }
}
