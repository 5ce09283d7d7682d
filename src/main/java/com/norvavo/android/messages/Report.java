/*
 * Collects the state of a report being composed: description, rating, steps performed, results,
 * severity, tags, attachment items and screenshot callbacks. The caller fills the fields, then
 * getIssueMessageForProblem or getFeedbackMessage copies them into a message, and clear resets
 * everything for the next report. The nested Executor's DEFAULT runs background work on one shared
 * single-thread executor, so tasks run one at a time in submission order.
 */
package com.norvavo.android.messages;

import android.text.TextUtils;

import com.norvavo.android.instrumentations.ScreenshotDoneCallback;
import com.norvavo.android.protocol.model.Severity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Report {

    /**
     * Size limit on the report.
     */
    private static final int SIZE_LIMIT = 5;

    /**
     * Static, so every Report and the DEFAULT executor share this one worker thread.
     */
    private static ExecutorService reportExecutor = Executors.newSingleThreadExecutor();

    public String description = "";
    public int rating;
    public List<String> actionPerformed = new ArrayList<>();
    public String actualResult = "";
    public String expectedResult = "";
    public Severity severity = Severity.getDefault();
    private List<ReportItem> reportItems = new ArrayList<>();
    private List<String> tags = new ArrayList<>();
    Set<ScreenshotDoneCallback> callbacks = new HashSet<>();

    /**
     * Add item to report
     * The size limit is checked by the caller
     *
     * @see Report#SIZE_LIMIT
     */
    public void add(ReportItem item) {
        reportItems.add(item);
    }

    /**
     * Removal uses equals, so an image item matches by screenshot path and a video item by video
     * path.
     */
    public boolean remove(ReportItem item) {
        return reportItems.remove(item);
    }

    public void clear() {
        description = "";
        rating = 0;
        actionPerformed.clear();
        actualResult = "";
        expectedResult = "";
        severity = Severity.getDefault();
        tags.clear();
        reportItems.clear();
        callbacks.clear();
    }

    /**
     * Uses the iterator's remove so entries can be dropped while iterating; null and empty strings
     * are removed, but whitespace-only ones are kept.
     */
    public void cleanupEmptyActionsPerformed() {
        Iterator<String> iterator = actionPerformed.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.isEmpty(iterator.next())) {
                iterator.remove();
            }
        }
    }

    public void register(ScreenshotDoneCallback callback) {
        callbacks.add(callback);

    }

    public void unregister(ScreenshotDoneCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Calls every registered callback with the path; because they are held in a HashSet, there is
     * no fixed call order.
     */
    public void broadcast(String screenshotPath) {
        for (ScreenshotDoneCallback clb : callbacks) {
            clb.refresh(screenshotPath);
        }
    }

    private String actionsToString() {
        StringBuilder builder = new StringBuilder();
        for (String action : actionPerformed) {
            builder.append(action).append("\n");
        }
        // Joins the steps one per line, and trim drops the final newline, so ["Open app", "Tap
        // save"] becomes "Open app\nTap save".
        return builder.toString().trim();
    }

    public ProblemMessage getIssueMessageForProblem() {
        ProblemMessage message = new ProblemMessage();
        message.setMessage(description);
        message.setActionPerformed(actionsToString());
        message.setActualResult(actualResult);
        message.setExpectedResult(expectedResult);
        message.setSeverity(severity);
        message.addTag(tags);
        for (ReportItem item : reportItems) {
            message.addAttachment(item.getAttachment());
        }
        return message;
    }


    public FeedbackMessage getFeedbackMessage(boolean withAttachment) {
        FeedbackMessage message = new FeedbackMessage();
        message.setMessage(description);
        message.setRating(rating);
        message.addTag(tags);
        if (withAttachment) {
            // Only the first item is attached, and withAttachment requires at least one item,
            // since get(0) on an empty list throws IndexOutOfBoundsException.
            message.addAttachment(reportItems.get(0).getAttachment());
        }
        return message;
    }

    public ReportItem getFirstReportItem() {
        if (reportItems.size() == 0) {
            return null;
        }
        return reportItems.get(0);
    }

    public void addReportItem(ReportItem item) {
        reportItems.add(item);
    }

    public int getSize() {
        return reportItems.size();
    }

    public ReportItem getItem(int i) {
        return reportItems.get(i);
    }

    public void addTags(String[] tags) {
        if (tags == null) {
            return;
        }
        for (String tag : tags) {
            // Each tag is trimmed and blank results are skipped: [" ui ", "  "] adds only "ui".
            tag = tag.trim();
            if (!TextUtils.isEmpty(tag)) {
                this.tags.add(tag);
            }
        }
    }

    public boolean isBelowLimit() {
        // True for 0 to 4 items and false at 5; add itself does not check it.
        return reportItems.size() < SIZE_LIMIT;
    }

    public void updateItem(ReportItem reportItem) {
        for (int i = 0; i < reportItems.size(); i++) {
            // Replaces every item equal to the argument, which lets
            // ImageReportItem.setOverlayBitmap swap itself in after changing its overlay path; an
            // item with no match is not added.
            if (reportItems.get(i).equals(reportItem)) {
                reportItems.set(i, reportItem);
            }
        }
    }

    public interface Operations {
        void edit(ReportItem attachment);
        void delete(ReportItem attachment);

        void addFromGallery();
        void takePhoto();
        void takeScreenshot();
        void takeVideo();

        void onAddButtonClicked();
        boolean addsNewAttachments();
    }

    public interface Executor {
        void execute(Runnable runnable);

        Executor DEFAULT = new Executor() {
            @Override
            public void execute(Runnable runnable) {
                reportExecutor.execute(runnable);
            }
        };
    }
}
