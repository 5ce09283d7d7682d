/*
 * Draws, on each frame, the pixels returned by the GL wrapper's savePixels at the view's top-left
 * without scaling; with no wrapper or no pixels the view draws nothing. The GLSurfaceView is only
 * stored here and handed back through getGlView.
 */
package com.norvavo.android.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.norvavo.android.instrumentations.GLSurfaceViewWrapper;

/**
 * Stands over a GLSurfaceView during a screenshot and draws the pixels its GL wrapper read.
 */
public class OpenGLViewWrapper extends View {

    private GLSurfaceView glView;
    private GLSurfaceViewWrapper wrapper;

    public OpenGLViewWrapper(Context context) {
        super(context);
    }

    public void setGlView(GLSurfaceView glView) {
        this.glView = glView;
    }

    public GLSurfaceView getGlView() {
        return glView;
    }

    public void setWrapper(GLSurfaceViewWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (wrapper != null) {
            // savePixels is called on every draw; nothing is cached.
            Bitmap pixels = wrapper.savePixels();
            if (pixels != null) {
                canvas.drawBitmap(pixels, 0, 0, null);
            }
        }
    }
}
