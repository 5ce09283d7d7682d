/*
 * Builds an ISSUE-group problem report that is sent immediately. Report.getIssueMessageForProblem
 * copies the description, steps, results, severity, tags and attachments into it. toDataJson
 * starts from Message's fields, replaces "message" with a localized template built by
 * formatMessage, and nests the individual fields in a "details" object. The attachment count and
 * local issue id are added only when attachments exist.
 */
package com.norvavo.android.messages;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.protocol.model.Severity;
import com.norvavo.android.session.Attachment;
import com.norvavo.android.util.Protocol;
import com.norvavo.android.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ProblemMessage extends Message {
    /**
     * A random id per instance, written as "issue_id" only when there is at least one attachment.
     */
    private String localIssueId = Strings.randomString();
    private String actionPerformed;
    private String actualResult;
    private String expectedResult;
    /**
     * Starts at the default severity, since formatMessage and toDataJson call getValueStr on it.
     */
    private Severity severity = Severity.getDefault();
    private List<Attachment> attachments = new ArrayList<>();

    public ProblemMessage() {
        super(Protocol.MC.MessageType.PROBLEM);
    }

    @Override
    public Protocol.MC.MessageGroup getGroup() {
        return Protocol.MC.MessageGroup.ISSUE;
    }

    public void addAttachment(Attachment attachment) {
        attachments.add(attachment);
    }

    public int getAttachmentCount() {
        return attachments.size();
    }

    public List<Attachment> getAttachments() {
        return Collections.unmodifiableList(attachments);
    }

    @Override
    public JSONObject toDataJson() {
        JSONObject data = super.toDataJson();
        if (getAttachmentCount() > 0) {
            JsonUtils.safePut(data, "num_attachments", getAttachmentCount());
            JsonUtils.safePut(data, "issue_id", localIssueId);
        }

        // Written after super.toDataJson so the formatted text overwrites the plain message stored
        // under the same key.
        JsonUtils.safePut(data, "message", formatMessage());

        JSONObject details = new JSONObject();
        // The raw message text becomes the title; the formatted template appears only in the
        // top-level "message".
        JsonUtils.safePut(details, "title", this.message);
        JsonUtils.safePut(details, "severity", this.severity.getValueStr());

        JsonUtils.safePut(details, "action", actionPerformed);
        JsonUtils.safePut(details, "description", actualResult);

        JsonUtils.safePut(details, "actual_results", actualResult);
        JsonUtils.safePut(details, "expected_results", expectedResult);
        JsonUtils.safePut(data, "details", details);

        return data;
    }

    public String getLocalIssueId() {
        return localIssueId;
    }

    public void setLocalIssueId(String localIssueId) {
        this.localIssueId = localIssueId;
    }

    public void setActionPerformed(String actionPerformed) {
        this.actionPerformed = actionPerformed;
    }

    public String getActionPerformed() {
        return actionPerformed;
    }

    public void setActualResult(String actualResult) {
        this.actualResult = actualResult;
    }

    public String getActualResult() {
        return actualResult;
    }

    public String getExpectedResult() {
        return expectedResult;
    }

    public void setExpectedResult(String expectedResult) {
        this.expectedResult = expectedResult;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    /**
     * Fills the string resource's template with five arguments in this fixed order: message,
     * action performed, expected result, actual result, severity. It reads the Context from the
     * injector, so it works only once injection is set up.
     */
    String formatMessage() {
        return DaggerInjector.get().getContext().getString(R.string.applause_problem_backward_compatibility_template,
                this.message,
                this.actionPerformed,
                this.expectedResult,
                this.actualResult,
                this.severity.getValueStr()
        );
    }

    public Severity getSeverity() {
        return severity;
    }

    @Override
    public boolean requireSendNow() {
        return true;
    }
}
