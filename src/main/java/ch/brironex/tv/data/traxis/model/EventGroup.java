/*
 * Names a list of Media events; ChannelEventGroup extends it with a channel.
 */
package ch.brironex.tv.data.traxis.model;

import java.util.List;

public class EventGroup {

    public final String name;
    public final List<Media> events;

    public EventGroup(String name, List<Media> events) {
        this.name = name;
        this.events = events;
    }


}
