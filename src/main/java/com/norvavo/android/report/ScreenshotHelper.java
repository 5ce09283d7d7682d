/*
 * Captures the current window stack into a report screenshot. takeScreenshot posts the work to a
 * handler. takeScreenshotImpl takes the last extracted window view as root, reserves a random file
 * and adds its image item to the report. It then temporarily wraps GLSurfaceView and TextureView
 * instances, renders all window views with Screenshot.take, removes the wrappers in reverse order
 * and notifies the callback. glWrappers is state shared by the GL preparation, the OpenGL view
 * wrappers and removeGLWrappers.
 */
package com.norvavo.android.report;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.instrumentations.GLSurfaceViewWrapper;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.logic.ScreenShotCallback;
import com.norvavo.android.messages.ImageReportItem;
import com.norvavo.android.ui.util.OpenGLViewWrapper;
import com.norvavo.android.ui.util.TextureViewWrapper;
import com.norvavo.android.util.Files;
import com.norvavo.android.util.System;
import com.norvavo.android.util.monitor.WindowManagerWrapper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class ScreenshotHelper {
    final Context context;

    public static final String SCREENSHOT_FILENAME_EXTENSION = ".png";
    public static final String SCREENSHOT_FILENAME_PREFIX = "applause_screen_";
    private static final String TAG = ScreenshotHelper.class.getSimpleName();
    private Handler handler;

    /**
     * Maps each GLSurfaceView to the wrapper installed for it; cleared at the start of each
     * preparation and again after capture.
     */
    private Map<GLSurfaceView, GLSurfaceViewWrapper> glWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();
    WindowManagerWrapper windowManagerWrapper;

    public ScreenshotHelper(Context context) {
        this.context = context;
        initHandler();
        windowManagerWrapper = DaggerInjector.get().getWindowManagerWrapper();
    }

    private void initHandler() {
        // A plain new Handler() binds to the calling thread's Looper, which the main thread is
        // sure to have, so other threads use the injected handler instead.
        boolean isInMainThread = Looper.myLooper() == Looper.getMainLooper();
        if (!isInMainThread) {
            handler = DaggerInjector.get().getHandler();
        } else {
            handler = new Handler();
        }
    }

    private boolean prepareGLWrappers(View rootView) {
        glWrappers.clear();

        List<View> glViews = System.findViewsByClass(rootView, GLSurfaceView.class);
        for (View v : glViews) {
            GLSurfaceView glView = (GLSurfaceView) v;
            prepareGLSurfaceViewWrapper(glView);
        }

        // Returns whether any GLSurfaceView was found under the root.
        return !glViews.isEmpty();
    }

    void prepareTextureViewWrappers(View rootView) {
        List<View> textureViews = System.findViewsByClass(rootView, TextureView.class);
        for (View v : textureViews) {
            TextureView textureView = (TextureView) v;
            prepareTextureViewWrapper(textureView);
        }
    }

    private void prepareTextureViewWrapper(TextureView textureView) {
        // The wrapper takes the texture view's exact bounds and replaces it at the same child
        // index, keeping sibling and drawing order; the parent must be a ViewGroup.
        TextureViewWrapper wrapper = new TextureViewWrapper(textureView.getContext());
        wrapper.layout(textureView.getLeft(), textureView.getTop(),
                textureView.getRight(), textureView.getBottom());

        ViewGroup parent = (ViewGroup) textureView.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (view.equals(textureView)) {
                wrapper.setView(textureView);
                parent.removeView(textureView);
                parent.addView(wrapper, i);
                break;
            }
        }
    }

    private boolean prepareOpenGLViewWrappers(View rootView) {
        List<View> glViews = System.findViewsByClass(rootView, GLSurfaceView.class);
        for (View v : glViews) {
            GLSurfaceView glSurfaceView = (GLSurfaceView) v;
            prepareOpenGLViewWrapper(glSurfaceView);
        }
        return !glViews.isEmpty();
    }

    private void prepareOpenGLViewWrapper(GLSurfaceView glSurfaceView) {
        OpenGLViewWrapper wrapper = new OpenGLViewWrapper(glSurfaceView.getContext());
        wrapper.layout(glSurfaceView.getLeft(), glSurfaceView.getTop(),
                glSurfaceView.getRight(), glSurfaceView.getBottom());

        ViewGroup parent = (ViewGroup) glSurfaceView.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (view.equals(glSurfaceView)) {
                wrapper.setGlView(glSurfaceView);
                // Unlike the texture case, the GL view stays in its parent. The wrapper is
                // inserted at its index, pushing the GL view one slot on, and receives the
                // GLSurfaceViewWrapper stored for it, or null if none was prepared.
                wrapper.setWrapper(glWrappers.get(glSurfaceView));
                parent.addView(wrapper, i);
                break;
            }
        }
    }

    private void prepareGLSurfaceViewWrapper(GLSurfaceView glView) {
        LibLog.v(TAG, "Layout pass -- preparing cache for OpenGL screenshots (GLSurfaceView id=" + glView.getId() + ")");

        GLSurfaceViewWrapper wrapper = new GLSurfaceViewWrapper(glView);
        // The wrapper is installed on the view and also recorded, so removeGLWrappers can detach
        // it later.
        glView.setGLWrapper(wrapper);
        glWrappers.put(glView, wrapper);

        try {
            // Reflection walks the private chain mGLThread, mEglHelper, mEglContext to reach the
            // live EGL context and wrap its GL directly. If a field or class is missing, the error
            // is printed and the wrapper stays installed without that wrapping.
            Field mGLThread = GLSurfaceView.class.getDeclaredField("mGLThread");
            mGLThread.setAccessible(true);
            Object glThread = mGLThread.get(glView);
            Field mEglHelper = Class.forName("android.opengl.GLSurfaceView$GLThread").getDeclaredField("mEglHelper");
            mEglHelper.setAccessible(true);
            Object eglHelper = mEglHelper.get(glThread);
            Field mEglContext = Class.forName("android.opengl.GLSurfaceView$EglHelper").getDeclaredField("mEglContext");
            mEglContext.setAccessible(true);

            EGLContext eglContext = (EGLContext) mEglContext.get(eglHelper);
            GL gl = eglContext.getGL();

            wrapper.wrap(gl);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // A layout pass is requested so the cache can be prepared, as the log below says; a
        // request that is already pending is not repeated.
        if (!glView.isLayoutRequested()) {
            glView.requestLayout();
        }

        LibLog.v(TAG, "Waiting for layout pass to prepare cache for OpenGL screenshots...");
    }

    public void removeGLWrappers() {
        // Detaches every recorded wrapper by passing null, then forgets them all so the next
        // capture starts empty.
        for (GLSurfaceView glSurfaceView : glWrappers.keySet()) {
            glSurfaceView.setGLWrapper(null);
        }
        glWrappers.clear();
    }

    public void takeScreenshot(final ScreenShotCallback screenShotCallback) {
        // The capture always runs later on the handler's thread, never inline, even when called
        // from that thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                takeScreenshotImpl(screenShotCallback);
            }
        });
    }

    public void takeScreenshotImpl(ScreenShotCallback screenShotCallback) {
        List<View> viewList = windowManagerWrapper.extractViewsFromWindow();
        // With no window views there is nothing to draw: no file is reserved and the callback is
        // never called.
        if (viewList.isEmpty()) {
            return;
        }
        View rootView = viewList.get(viewList.size() - 1);


        final File screenshotPath = Files.getRandomImageFile();
        final ImageReportItem screenshotReportItem = new ImageReportItem(screenshotPath.getAbsolutePath());
        // The item is added before rendering, so the report already lists the image while the file
        // is still being written.
        DaggerInjector.get().getReport().addReportItem(screenshotReportItem);

        // The order matters: prepareGLWrappers fills glWrappers, which prepareOpenGLViewWrappers
        // then reads.
        prepareGLWrappers(rootView);
        prepareTextureViewWrappers(rootView);
        prepareOpenGLViewWrappers(rootView);

        final Screenshot screenshot = Screenshot.take(viewList, context, screenshotPath);

        // Removal undoes the preparation steps in reverse order, with the GL wrappers detached
        // last.
        removeOpenGLWrappers(rootView);
        removeTextureViewWrappers(rootView);
        removeGLWrappers();

        // Called right after Screenshot.take returns, while compression may still be running; the
        // path is the one registered in the report.
        screenShotCallback.screenShotTaken(screenshotPath.getAbsolutePath());

    }

    void removeTextureViewWrappers(View rootView) {
        List<View> textureViews = System.findViewsByClass(rootView, TextureViewWrapper.class);
        for (View v : textureViews) {
            TextureViewWrapper textureViewWrapper = (TextureViewWrapper) v;
            removeTextureViewWrapper(textureViewWrapper);
        }
    }

    private void removeTextureViewWrapper(TextureViewWrapper wrapper) {
        ViewGroup parent = (ViewGroup) wrapper.getParent();
        // Puts the original texture view back at the wrapper's index, then recycles the wrapper.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (view.equals(wrapper)) {
                parent.removeView(wrapper);
                parent.addView(wrapper.getView(), i);
                break;
            }
        }
        wrapper.recycle();
    }

    private void removeOpenGLWrappers(View rootView) {
        List<View> glViews = System.findViewsByClass(rootView, OpenGLViewWrapper.class);
        for (View v : glViews) {
            OpenGLViewWrapper glView = (OpenGLViewWrapper) v;
            removeOpenGLViewWrapper(glView);
        }
    }

    private void removeOpenGLViewWrapper(OpenGLViewWrapper wrapper) {
        ViewGroup parent = (ViewGroup) wrapper.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            // Only the wrapper is removed, since the GL view never left the parent; the GL view is
            // then set visible.
            if (view.equals(wrapper)) {
                parent.removeView(wrapper);
                wrapper.getGlView().setVisibility(View.VISIBLE);
                break;
            }
        }
    }
}
