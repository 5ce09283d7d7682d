/*
 * Pairs a Channel with a list of Media events, naming the group after the channel's name.
 */
package ch.brironex.tv.data.traxis.model;

import java.util.ArrayList;
import java.util.List;

public class ChannelEventGroup extends EventGroup {

    public final Channel channel;

    /**
     * Starts with an empty list that can still be added to.
     */
    public ChannelEventGroup(Channel channel) {
        this(channel, new ArrayList<Media>());
    }

    public ChannelEventGroup(Channel channel, List<Media> events) {
        super(channel.name, events);
        this.channel = channel;
    }

}
