/*
 * Renders the app's window views into one full-display bitmap and queues it for PNG compression to
 * a given file. Views are drawn in list order on a shared canvas, so later views cover earlier
 * ones, and each view is placed according to its window gravity. The returned object records the
 * file and display size at once, before the background compression finishes.
 */
package com.norvavo.android.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.norvavo.android.inject.DaggerInjector;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class Screenshot implements Serializable {
    private static final long serialVersionUID = -5715713639640167236L;

    public File file;
    int width;
    int height;

    public static Screenshot take(List<View> views, Context context, File destination) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        Screenshot screenshot = new Screenshot();
        screenshot.width = width;
        screenshot.height = height;
        screenshot.file = destination;

        try {
            // If memory runs out here, the catch below logs it and the screenshot is still
            // returned, but no file is written.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            for (View v : views) {
                // save and restore bracket every view, so one view's translation does not shift
                // the next.
                c.save();
                WindowManager.LayoutParams params = null;
                try {
                    params = (WindowManager.LayoutParams) v.getLayoutParams();
                    params.gravity = params.gravity;
                } catch (ClassCastException ignored) {
                }
                if (params == null) {
                    c.translate(0, 0);
                } else if (params.gravity == Gravity.CENTER) {
                    // For a centred window, a dark translucent backdrop is drawn first and the
                    // canvas is then shifted to centre the view. For example, a view 800 wide on a
                    // 1080 display gives diffWidth -140, so the canvas is translated by +140.
                    int diffWidth = (v.getMeasuredWidth() - width) / 2;
                    int diffHeight = (v.getMeasuredHeight() - height) / 2;

                    Drawable d = context.getResources().getDrawable(android.R.drawable.screen_background_dark_transparent);

                    d.setBounds(new Rect(0, 0, width, height));
                    d.draw(c);
                    c.translate(-diffWidth, -diffHeight);
                } else if (params.gravity == (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)) {
                    int diffWidth = (v.getMeasuredWidth() - width) / 2;
                    int diffHeight = v.getMeasuredHeight();

                    // A bottom-centred window sits params.y above the bottom edge: display height
                    // 1920, view height 200 and y 100 give a vertical offset of 1620.
                    c.translate(-diffWidth, height - v.getMeasuredHeight() - params.y);
                } else if (params.gravity == (Gravity.LEFT | Gravity.TOP | 0x10000000)) {
                    // This flag combination places the view at its window's x and y position.
                    c.translate(params.x, params.y);
                } else {
                    c.translate(0, 0);
                }
                v.draw(c);
                c.restore();
            }

            // Compression runs on the report executor, which writes the file and broadcasts its
            // path when done.
            DaggerInjector.get().getReportExecutor().execute(
                    new BitmapCompressor(bitmap, destination));
        } catch (OutOfMemoryError e) {
            Log.d("Screenshot", "Not enough memory to create bitmap");
        }
        return screenshot;
    }

}
