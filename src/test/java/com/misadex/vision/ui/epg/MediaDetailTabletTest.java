package com.misadex.vision.ui.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.ChannelEventGroup;
import ch.brironex.tv.data.traxis.model.Media;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.events.EventChannelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * On a tablet the TV guide shows the chosen event in its side menu; "more detail" opens the tablet
 * detail screen, whose menu watches the running programme on live TV.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class MediaDetailTabletTest {

    /** The guide's list (in the tablet layout, inside a container of the same id). */
    private static ListView guide(MainActivity main) {
        View fragment = main.findViewById(R.id.event_list_fragment);
        return fragment == null ? null : (ListView) fragment.findViewById(R.id.event_list);
    }

    @Test
    public void moreDetailOpensTheTabletDetailAndItsMenuWatchesLiveTv() {
        MainActivity main = App.signInToMain();
        assertTrue(AuthManager.getDevice().isLarge());
        main.onMenuEntryClick(R.id.menu_epg);
        App.await("the guide's side menu", () -> guide(main) != null && guide(main).getAdapter() instanceof EventChannelAdapter
                && main.findViewById(R.id.btn_more_detail) != null && main.findViewById(R.id.btn_more_detail).isShown()
                && main.findViewById(R.id.btn_watch).isShown());
        // the side menu shows the first channel's running programme
        ChannelEventGroup first = ((EventChannelAdapter) guide(main).getAdapter()).getItem(0);
        Media now = first.events.get(0);
        main.findViewById(R.id.btn_more_detail).performClick();

        MediaDetailTabletActivity detail = App.next(MediaDetailTabletActivity.class);
        App.await("the event's details", () -> now.name.contentEquals(((TextView) detail.findViewById(R.id.title)).getText())
                && detail.findViewById(R.id.btn_watch).isShown());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.media_labels).getVisibility());
        detail.findViewById(R.id.btn_watch).performClick();

        Intent live = App.startedIntent();
        assertEquals(MainActivity.createIntent().getAction(), live.getAction());
        assertEquals(R.id.menu_tv, live.getIntExtra("fragmentIndex", 0));
        assertEquals(now.channel.id, ((Channel) live.getParcelableExtra("ch.yuu.tv.CHANNEL")).id);
    }
}
