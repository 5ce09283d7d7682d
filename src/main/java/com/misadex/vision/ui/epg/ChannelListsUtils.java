package com.misadex.vision.ui.epg;

import ch.brironex.tv.traxis.model.ChannelList;

import java.util.Iterator;
import java.util.List;

/**
 * Static helpers for lists of channel lists.
 */
public final class ChannelListsUtils {

    private ChannelListsUtils() {
    }

    /**
     * Removes, in place, the channel lists that hold no channel. The order of the others is kept.
     */
    public static void removeEmptyChannelLists(List<ChannelList> channelLists) {
        Iterator<ChannelList> it = channelLists.iterator();
        while (it.hasNext()) {
            if (it.next().isEmpty()) {
                it.remove();
            }
        }
    }
}
