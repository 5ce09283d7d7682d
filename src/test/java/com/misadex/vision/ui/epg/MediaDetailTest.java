/*
 * Follows a phone user from the guide to an event's detail and on to live TV. After the first
 * channel row is laid out, the test clicks the first EventView in that row, takes the next started
 * MediaDetailActivity and presses its watch button. The programme read from the adapter before the
 * click is used both for the title check and for the channel the live-TV intent must carry.
 */
package com.misadex.vision.ui.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;

import com.misadex.vision.R;
import com.misadex.vision.testing.App;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.common.EventView;
import com.misadex.vision.ui.events.EventChannelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An event chosen in the TV guide opens its detail screen (phone); the running programme's watch
 * button opens live TV on its channel.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDetailTest {

    /** The first programme row in the tree. */
    static EventView firstEvent(View view) {
        // Depth-first pre-order search: a view that is itself an EventView wins, otherwise
        // children are searched in order and the first hit is returned, with null when the subtree
        // has none. It is package-visible so PipPreviewTest can reuse it.
        if (view instanceof EventView) {
            return (EventView) view;
        }
        // The instanceof check in the loop condition lets a view that is not a ViewGroup fall
        // through to null without a failed cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EventView found = firstEvent(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void anEventsDetailOpensAndItsWatchButtonStartsLiveTv() {
        MainActivity main = App.signInToMain();
        main.onMenuEntryClick(R.id.menu_epg);
        App.await("the programmes by channel", () -> main.findViewById(R.id.event_list) != null
                && ((ListView) main.findViewById(R.id.event_list)).getAdapter() instanceof EventChannelAdapter
                && ((ListView) main.findViewById(R.id.event_list)).getChildCount() > 0);
        ListView list = main.findViewById(R.id.event_list);
        EventChannelAdapter adapter = (EventChannelAdapter) list.getAdapter();
        // The first event of item 0 is what the first EventView is expected to show.
        Media now = adapter.getItem(0).events.get(0);
        firstEvent(list.getChildAt(0)).performClick();

        MediaDetailActivity detail = App.next(MediaDetailActivity.class);
        View watch = detail.findViewById(R.id.watch_btn);
        App.await("the watch button", () -> watch.isShown());
        // startsWith accepts trailing text after the name in the title view.
        assertTrue(((TextView) detail.findViewById(R.id.title)).getText().toString().startsWith(now.name));
        watch.performClick();

        Intent[] started = new Intent[1];
        // The one-element array carries the intent out of the lambda, which can only write to an
        // element of a captured array.
        App.await("live TV", () -> (started[0] = shadowOf(App.application()).getNextStartedActivity()) != null);
        assertEquals(MainActivity.createIntent().getAction(), started[0].getAction());
        // Live TV is MainActivity opened on the menu_tv entry through the fragmentIndex extra,
        // with the channel passed as a parcelable under the ch.yuu.tv.CHANNEL key.
        assertEquals(R.id.menu_tv, started[0].getIntExtra("fragmentIndex", 0));
        assertEquals(now.channel.id, ((Channel) started[0].getParcelableExtra("ch.yuu.tv.CHANNEL")).id);
    }
}
