package com.misadex.vision.ui.epg;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.ChannelEventGroup;

import com.misadex.vision.R;
import com.misadex.vision.testing.App;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.events.EventChannelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A channel's logo in the TV guide opens its detail screen with that channel's programmes. */
@RunWith(RobolectricTestRunner.class)
public class ChannelDetailTest {

    /** Whether a shown text view in the tree starts with the text (rows show "title, genre"). */
    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aChannelsLogoOpensItsProgrammes() {
        MainActivity main = App.signInToMain();
        main.onMenuEntryClick(R.id.menu_epg);
        App.await("the programmes by channel", () -> main.findViewById(R.id.event_list) != null
                && ((ListView) main.findViewById(R.id.event_list)).getAdapter() instanceof EventChannelAdapter
                && ((ListView) main.findViewById(R.id.event_list)).getChildCount() > 1);
        ListView list = main.findViewById(R.id.event_list);
        // the second channel, so that the detail cannot show the first one by default
        ChannelEventGroup second = ((EventChannelAdapter) list.getAdapter()).getItem(1);
        String now = second.events.get(0).name;
        int asked = App.traxis().handled("get_channel_with_events");
        list.getChildAt(1).findViewById(R.id.event_group_logo).performClick();

        ChannelDetailActivity detail = App.next(ChannelDetailActivity.class);
        App.await("the channel's programmes", () -> App.traxis().handled("get_channel_with_events") > asked
                && shows(detail.getWindow().getDecorView(), now));
    }
}
