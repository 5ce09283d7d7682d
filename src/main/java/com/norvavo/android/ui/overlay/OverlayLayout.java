/*
 * Stacks a drawing view over the screenshot image and keeps what is drawn in an overlay bitmap.
 * The caller sets the two file paths with setBitmaps, decodes them with startLoadingBitmaps and
 * reads the result with getOverlayBitmap; stopLoadingBitmaps clears only the screenshot image.
 * While a finger moves, the stroke shows as a live path, and on lift it is painted into the
 * overlay at the bitmap's own scale.
 */
package com.norvavo.android.ui.overlay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The screenshot editor's surface: the screenshot with an overlay the tester draws on with a
 * finger. A tap without drawing toggles the action bar.
 */
public class OverlayLayout {

    public interface UiOperations {
        void toggleActionBar();
    }

    private final FrameLayout content;
    private final ImageView screenshotView;
    private final DrawView drawView;
    private UiOperations uiOperations;
    private String overlayPath;
    private String screenshotPath;

    public OverlayLayout(Activity activity) {
        content = new FrameLayout(activity);
        screenshotView = new ImageView(activity);
        // FIT_XY stretches the screenshot to the whole frame, as DrawView stretches the overlay,
        // so strokes line up with the image.
        screenshotView.setScaleType(ImageView.ScaleType.FIT_XY);
        drawView = new DrawView(activity);
        // Added last, the draw view is on top and receives touches first.
        content.addView(screenshotView);
        content.addView(drawView);
    }

    public void setUiOperations(UiOperations uiOperations) {
        this.uiOperations = uiOperations;
    }

    public void setBitmaps(String overlay, String screenshot) {
        this.overlayPath = overlay;
        this.screenshotPath = screenshot;
    }

    public View getContentView() {
        return content;
    }

    public void startLoadingBitmaps() {
        Bitmap screenshot = screenshotPath == null ? null : BitmapFactory.decodeFile(screenshotPath);
        screenshotView.setImageBitmap(screenshot);
        Bitmap overlay = overlayPath == null ? null : BitmapFactory.decodeFile(overlayPath);
        if (overlay != null) {
            // Decoded bitmaps are immutable by default, so the stored overlay is copied into a
            // mutable ARGB_8888 bitmap that a Canvas can draw into.
            drawView.overlay = overlay.copy(Bitmap.Config.ARGB_8888, true);
        } else if (screenshot != null) {
            // Without a stored overlay, a transparent bitmap of the screenshot's size is made;
            // with neither file, overlay keeps its previous value.
            drawView.overlay = Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight(), Bitmap.Config.ARGB_8888);
        }
        drawView.invalidate();
    }

    public void stopLoadingBitmaps() {
        screenshotView.setImageBitmap(null);
    }

    public Bitmap getOverlayBitmap() {
        return drawView.overlay;
    }

    class DrawView extends View {
        Bitmap overlay;
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean moved;

        DrawView(Activity activity) {
            super(activity);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (overlay != null) {
                canvas.drawBitmap(overlay, null, new android.graphics.Rect(0, 0, getWidth(), getHeight()), null);
            }
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    moved = false;
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    moved = true;
                    path.lineTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    // A lift without any move is a tap and toggles the action bar instead of
                    // drawing.
                    if (!moved && uiOperations != null) {
                        uiOperations.toggleActionBar();
                    } else if (overlay != null && getWidth() > 0 && getHeight() > 0) {
                        Canvas canvas = new Canvas(overlay);
                        // Scales view coordinates to bitmap pixels: a 540 by 960 view over a 1080
                        // by 1920 overlay gives factors of 2, so a touch at (100, 200) paints
                        // pixel (200, 400).
                        canvas.scale((float) overlay.getWidth() / getWidth(), (float) overlay.getHeight() / getHeight());
                        canvas.drawPath(path, paint);
                    }
                    path.reset();
                    break;
            }
            invalidate();
            return true;
        }
    }
}
