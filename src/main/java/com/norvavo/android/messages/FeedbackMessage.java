/*
 * Builds an ISSUE-group feedback message with a rating and attachments, and requireSendNow marks
 * it to be sent immediately. Report.getFeedbackMessage fills it from the report being composed.
 * toDataJson extends Message's data with the rating and, when attachments exist, their count and
 * the local issue id.
 */
package com.norvavo.android.messages;

import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.session.Attachment;
import com.norvavo.android.util.Protocol;
import com.norvavo.android.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class FeedbackMessage extends Message {

    private int rating = 0;
    /**
     * A random id is generated per instance; it is written as "issue_id" only alongside
     * attachments, and setLocalIssueId replaces it.
     */
    private String localIssueId = Strings.randomString();
    private List<Attachment> attachments = new ArrayList<>();

    public FeedbackMessage() {
        super(Protocol.MC.MessageType.FEEDBACK);
    }

    @Override
    public Protocol.MC.MessageGroup getGroup() {
        return Protocol.MC.MessageGroup.ISSUE;
    }

    public void addAttachment(File screenshot, File overlay) {
        attachments.add(new Attachment(screenshot, overlay));
    }

    public void addAttachment(Attachment attachment) {
        attachments.add(attachment);
    }

    public int getAttachmentCount() {
        return attachments.size();
    }

    /**
     * Returns a read-only view, so additions must go through addAttachment.
     */
    public List<Attachment> getAttachments() {
        return Collections.unmodifiableList(attachments);
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getLocalIssueId() {
        return localIssueId;
    }

    @Override
    public JSONObject toDataJson() {
        JSONObject message = super.toDataJson();
        // With zero attachments neither "num_attachments" nor "issue_id" is written, while rating
        // is always written and is 0 if never set.
        if (getAttachmentCount() > 0) {
            JsonUtils.safePut(message, "num_attachments", getAttachmentCount());
            JsonUtils.safePut(message, "issue_id", localIssueId);
        }
        JsonUtils.safePut(message, "rating", getRating());
        return message;
    }

    public void setLocalIssueId(String localIssueId) {
        this.localIssueId = localIssueId;
    }

    @Override
    public boolean requireSendNow() {
        return true;
    }
}
