/*
 * Describes one row of the IMAGES table and maps between Attachment objects, rows and files on
 * disk. build prepares the insert values for one issue, the query methods read rows back for one
 * issue or for every row with an upload URL, and Dao later fills merged_path and upload_url
 * through updates. deleteFiles removes the screenshot, overlay and merged images from disk, and
 * Dao.deleteAttachment calls it after deleting the row.
 */
package com.norvavo.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.norvavo.android.session.Attachment;
import com.norvavo.android.util.Files;

import ext.com.squareup.phrase.Phrase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageAttachment {


    public interface Contract {
        String TABLE_NAME = "IMAGES";

        /**
         * Not a declared column but SQLite's implicit rowid, which SELECT * leaves out, so the
         * queries name it explicitly.
         */
        String ID = "rowid";
        String ISSUE_ID = "issue_id";
        String SCREENSHOT_PATH = "screenshot_path";
        String OVERLAY_PATH = "overlay_path";
        String MERGED_PATH  = "merged_path";
        String UPLOAD_URL = "upload_url";
        String ISSUE_TYPE = "type";

        String QUERY_ALL = "SELECT * FROM IMAGES LIMIT 50;";

        /**
         * No id column is declared, so rows are addressed by rowid; merged_path and upload_url
         * stay NULL on insert.
         */
        String CREATE_TABLE = String.format("CREATE TABLE %s (%s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT)",
                TABLE_NAME,
                ISSUE_ID,
                SCREENSHOT_PATH,
                OVERLAY_PATH,
                MERGED_PATH,
                UPLOAD_URL,
                ISSUE_TYPE);
    }

    public long id;
    public String issueId;
    public String screenshotPath;
    public String overlayPath;
    public String mergedPath;
    public String uploadUrl;
    public String type;

    /**
     * Size in bytes of the merged image only; 0 when no merged path is set, and File.length also
     * gives 0 for a missing file. The cast to int wraps for files over Integer.MAX_VALUE bytes.
     */
    public int getFileSize() {
        if (TextUtils.isEmpty(mergedPath)) {
            return 0;
        }

        return (int) (new File(mergedPath)).length();
    }

    public static ContentValues build(Attachment attachment, String issueId, String type) {
        ContentValues cv = new ContentValues();

        cv.put(Contract.ISSUE_ID, issueId);
        File screnshot = attachment.getScreenshot();
        // A null file leaves its column NULL rather than storing a path.
        if (screnshot != null) {
            cv.put(Contract.SCREENSHOT_PATH, screnshot.getAbsolutePath());
        }

        File overlay = attachment.getOverlay();
        if (overlay != null) {
            cv.put(Contract.OVERLAY_PATH, overlay.getAbsolutePath());
        }

        cv.put(Contract.ISSUE_TYPE, type);
        return cv;
    }

    public static List<ImageAttachment> queryForIssue(SQLiteDatabase db, String issue_id) {

        // Phrase fills the braced names, giving SELECT rowid, * FROM IMAGES WHERE issue_id = ?;
        // the issue id stays a bound argument.
        Phrase phrase = Phrase.from("SELECT " +
                "   {id}," +
                "    * FROM " +
                "   {images} WHERE " +
                "   {issue_id} = ?");

        phrase.put("id", Contract.ID);
        phrase.put("images", Contract.TABLE_NAME);
        phrase.put("issue_id", Contract.ISSUE_ID);

        Cursor cursor = db.rawQuery(phrase.format().toString(), new String[]{issue_id});

        ArrayList<ImageAttachment> list = buildFromCursor(cursor);

        cursor.close();

        return list;
    }

    public static List<ImageAttachment> queryForAttachmentsToUpload(SQLiteDatabase db) {

        // Selects every row with any upload URL stored, across all issues.
        Phrase phrase = Phrase.from("SELECT " +
                "   {id}," +
                "    * FROM " +
                "   {images} WHERE " +
                "   {upload_url} IS NOT NULL");

        phrase.put("id", Contract.ID);
        phrase.put("images", Contract.TABLE_NAME);
        phrase.put("upload_url", Contract.UPLOAD_URL);

        Cursor cursor = db.rawQuery(phrase.format().toString(), null);

        ArrayList<ImageAttachment> list = buildFromCursor(cursor);

        cursor.close();

        return list;
    }

    private static ArrayList<ImageAttachment> buildFromCursor(Cursor cursor) {
        ArrayList<ImageAttachment> list = new ArrayList<ImageAttachment>();
        while (cursor.moveToNext()) {
            ImageAttachment attachment = new ImageAttachment();

            // Works because both queries select rowid explicitly; with a plain SELECT *
            // getColumnIndex would return -1.
            attachment.id = cursor.getLong(cursor.getColumnIndex(Contract.ID));
            attachment.issueId = cursor.getString(cursor.getColumnIndex(Contract.ISSUE_ID));
            attachment.screenshotPath = cursor.getString(cursor.getColumnIndex(Contract.SCREENSHOT_PATH));
            attachment.overlayPath = cursor.getString(cursor.getColumnIndex(Contract.OVERLAY_PATH));
            attachment.uploadUrl = cursor.getString(cursor.getColumnIndex(Contract.UPLOAD_URL));
            attachment.mergedPath = cursor.getString(cursor.getColumnIndex(Contract.MERGED_PATH));
            attachment.type = cursor.getString(cursor.getColumnIndex(Contract.ISSUE_TYPE));

            list.add(attachment);
        }
        return list;
    }


    /**
     * Removes all three image files.
     */
    public void deleteFiles() {
        Files.safeDelete(screenshotPath);
        Files.safeDelete(overlayPath);
        Files.safeDelete(mergedPath);
    }

    @Override
    public String toString() {
        return "ImageAttachment{" +
                "id=" + id +
                ", issueId='" + issueId + '\'' +
                ", screenshotPath='" + screenshotPath + '\'' +
                ", overlayPath='" + overlayPath + '\'' +
                ", mergedPath='" + mergedPath + '\'' +
                ", uploadUrl='" + uploadUrl + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
