/*
 * Identifies one piece of content either by channel, event and recording ids or by a title id
 * alone, filling the unused ids with the empty string, and tests whether a given id matches any of
 * them.
 */
package com.misadex.vision.inhome;

public class InhomeContent {
    private static final String EMPTY_STRING = "";

    private String mChannelId;
    private String mEventId;
    private String mRecordingId;
    private String mTitleId;

    public InhomeContent(final String channelId,
                         final String eventId,
                         final String recordingId) {
        this.mChannelId = channelId;
        this.mEventId = eventId;
        this.mRecordingId = recordingId;
        this.mTitleId = EMPTY_STRING;
    }

    public InhomeContent(final String titleId) {
        this.mChannelId = EMPTY_STRING;
        this.mEventId = EMPTY_STRING;
        this.mRecordingId = EMPTY_STRING;
        this.mTitleId = titleId;
    }

    // returns true in case passed id matches with any content id
    public boolean hasCommonContentId(final String contentId) {
        // contentId must not be null; an empty contentId matches the blanked ids, so new
        // InhomeContent("T1").hasCommonContentId("") returns true.
        if (contentId.equals(mChannelId) ||
                contentId.equals(mEventId) ||
                contentId.equals(mRecordingId) ||
                contentId.equals(mTitleId)) {
            return true;
        }

        return false;
    }
}
