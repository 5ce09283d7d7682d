package ch.brironex.tv.traxis.model;

import android.content.Context;

import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.MediaArray;
import ch.yuu.tv.R;

import com.google.common.base.Preconditions;
import com.misadex.vision.auth.AuthManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Channel List class. A list of channels.
 *
 * A Channel List can be owned by a Profile i.e. Profile-specific list (i.e. favourite channels) or
 * the unique global, always-available Channel List.
 */
public class ChannelList extends MediaArray<Channel> {
    /**
     * Identifier for the global channel list
     */
    public static final String MASTER_LIST_ID = "com.misadex.ChannelList#MASTER";
    /**
     * Allows 2 to 20 ASCII letters, digits or hyphens, with nothing else. "Sport-1" passes; "a"
     * and "my list" fail.
     */
    private static final String CHANNEL_LIST_NAME_PATTERN = "^[a-zA-Z0-9\\-]{2,20}$";
    // The profileId that owns this list. May be null.
    public final String profileId;

    /**
     * Creates a channel list
     *
     * @param id        Unique ID of the list
     * @param profileId Profile that owns the list (may be null)
     * @param name      Human readable name of the list
     * @param channels  Collection of channels in the list
     */
    public ChannelList(String id, String profileId, String name, Collection<? extends Channel> channels) {
        super(id, name, null, 5);

        // This runs after the super call, so a null id throws NullPointerException only once the
        // base object is built.
        Preconditions.checkNotNull(id, "Channel List ID must be set");

        addAll(channels);

        this.profileId = profileId;
    }


    /**
     * Get the index of a list given it's ID
     *
     * @param listId The unique ID of the list
     * @return The index of the list, -1 if not found.
     */
    public static int indexOf(List<ChannelList> lists, String listId) {
        // A null or empty input gives -1 rather than throwing.
        if (lists == null || lists.isEmpty()) {
            return -1;
        }

        int ordinal = 0;
        // Returns the first match, so with duplicate ids later lists are never found. A null
        // listId never matches, because each id is non-null by the constructor check.
        for (ChannelList list : lists) {
            if (list.id.equals(listId)) {
                return ordinal;
            }
            ++ordinal;
        }

        return -1;
    }

    /**
     * Create the global channel list.
     *
     * @param collection The initial channel list.
     * @return The newly created Channel List.
     */
    public static ChannelList createMasterList(Context context, Collection<Channel> collection) {
        // The master list has no owner, so isOwnedBy and isEditableBy are false for every profile.
        return new ChannelList(MASTER_LIST_ID, null, getMasterListName(context), collection);
    }

    /**
     * Returns the name of the master Channel List
     *
     * @return The human-readable display name of the master channel list
     */
    public static String getMasterListName(Context context) {
        // A null context gives an empty name instead of a resource lookup.
        if (context == null) {
            return "";
        }
        else {
            return context.getResources().getString(R.string.entity_master_channel_list);
        }
    }

    /**
     * Check if an inputted name is valid for a channel list
     *
     * @param inputName The user inputted name
     * @return true if the name is valid
     */
    public static boolean isNameValid(String inputName) {
        // Throws NullPointerException for null input. The whole string must match, not just part
        // of it.
        return inputName.matches(CHANNEL_LIST_NAME_PATTERN);
    }

    /**
     * Return true if the Channel List can be edited by the given profileId.
     * The master list can never be edited, but any other list can be edited if it is owned by the
     * given profileId.
     *
     * @param profileId The ID of the profile in question.
     * @return true if the channel list can be edited; false otherwise.
     */
    public boolean isEditableBy(String profileId) {
        // The master id check comes first, so the master list stays read-only even when the ids
        // would match.
        return !MASTER_LIST_ID.equals(this.id) && isOwnedBy(profileId);
    }

    /**
     * Returns true if the channel list is owned by the specified profileId
     *
     * @param profileId The profileId to check against
     * @return true if the channel list is owned by profileId; false otherwise.
     */
    public boolean isOwnedBy(String profileId) {
        // The argument must be non-null. A list with a null owner is owned by no profile.
        return profileId.equals(this.profileId);
    }

    @Override
    public String toString() {
        // The display name stands in for the list wherever it is shown as text.
        return this.name;
    }

    /**
     * Applies unsubscribed channels visibility setting on the list of channels in this channel list
     *
     * @param context the setting is only applied when this is non-null
     */
    public void applyUnsubscribedChannelsVisibilitySetting(final Context context) {
        // The context is only used as a gate; the setting itself comes from the current profile.
        if (context != null) {
            final Profile userInfo = AuthManager.getInstance().getProfileContext().userInfo;
            final boolean hideUnsubscribedChannels = userInfo.hideUnsubscribedChannels;
            if (hideUnsubscribedChannels) {
                // Removal goes through the iterator so the list can shrink while it is walked. The
                // removal is permanent for this instance.
                final Iterator<Channel> it = this.iterator();
                while (it.hasNext()) {
                    final Channel channel = it.next();
                    // MySports channels are kept even when they are not entitled or not viewable.
                    if ((!channel.isEntitled || !channel.isViewableOnCpe) && !channel.isMySportsChannel) {
                        // remove the channel if user is NOT subscribed to the channel
                        it.remove();
                    }
                }
            }
        }
    }
}
