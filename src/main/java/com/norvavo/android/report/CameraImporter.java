/*
 * Imports a camera photo into the report. The constructor reserves a random image path and adds
 * its item to the report at once. run later copies and trims the photo into that path, then
 * broadcasts the path on success or removes the item on failure.
 */
package com.norvavo.android.report;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.messages.ImageReportItem;
import com.norvavo.android.messages.Report;
import com.norvavo.android.util.Files;

import java.io.File;

public class CameraImporter implements Runnable {

    File photoFile;
    File screenshotPath;
    ImageReportItem item;
    Files files = new Files();

    public CameraImporter(File photoFile) {
        this.photoFile = photoFile;
        screenshotPath = Files.getRandomImageFile();
        item = new ImageReportItem(screenshotPath.getAbsolutePath());
        DaggerInjector.get().getReport().addReportItem(item);
    }

    @Override
    public void run() {
        boolean copied = DaggerInjector.get().getBitmapUtils().copyAndTrim(
                photoFile, screenshotPath);

        Report report = DaggerInjector.get().getReport();
        if(copied) {
            report.broadcast(screenshotPath.getAbsolutePath());
        } else {
            report.remove(item);
        }
        // The source photo is deleted in both outcomes.
        photoFile.delete();
    }
}
