/*
 * Captures what an OpenGL ES surface shows as a Bitmap. Set as a GLSurfaceView's GL wrapper, wrap
 * records each GL object and returns it unchanged, so rendering is not altered. savePixels later
 * reads the frame through that GL, converts the rows and byte order to the Bitmap's layout, and
 * keeps the result as a cached Bitmap. setScreenshotCacheEnabled pre-allocates or frees the pixel
 * array and Bitmap.
 */
package com.norvavo.android.instrumentations;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.norvavo.android.log.LibLog;

import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceViewWrapper implements GLSurfaceView.GLWrapper {
	private static final String TAG = GLSurfaceViewWrapper.class.getSimpleName();

	/**
	 * Atomic so that getGL and savePixels, on whatever thread calls them, see the latest GL stored
	 * by wrap.
	 */
	private AtomicReference<GL> gl = new AtomicReference<GL>();

	private GLSurfaceView glSurfaceView;

	private boolean screenshotCacheEnabled = false;
	private int[] pixels = null;
	private Bitmap screenshotCache = null;

	public GLSurfaceViewWrapper(GLSurfaceView glSurfaceView) {
		if (null == glSurfaceView) {
			throw new IllegalArgumentException("GLSurfaceView must not be null");
		}

		this.glSurfaceView = glSurfaceView;
	}

	public GLSurfaceView getSurfaceView() {
		return glSurfaceView;
	}

	public GL getGL() {
		return gl.get();
	}

	private boolean allocateScreenshotCache() {
		if (null == glSurfaceView) {
			throw new IllegalStateException("GLSurfaceView must be initialized");
		}

		try {
			int width = glSurfaceView.getWidth();
			int height = glSurfaceView.getHeight();

			// Falls back from the laid-out size to the surface frame, then to an unspecified
			// measure pass, stopping once both dimensions are above zero; if no source gives that,
			// nothing is allocated and false is returned.
			if (width <= 0 || height <= 0) {
				Rect rect = glSurfaceView.getHolder().getSurfaceFrame();
				if (null != rect) {
					width = rect.width();
					height = rect.height();
				}
			}

			if (width <= 0 || height <= 0) {
				glSurfaceView.measure(0, 0);
				width = glSurfaceView.getMeasuredWidth();
				height = glSurfaceView.getMeasuredHeight();
			}

			if (width > 0 && height > 0) {
				LibLog.d(TAG, "Allocating cache for OpenGL screenshots; width=" +  width + " height=" + height);
				pixels = new int[width * height];
				screenshotCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				return true;
			}
		}
		catch (java.lang.OutOfMemoryError e) {
			LibLog.w(TAG, "Could not allocate memory for screenshot cache");
		}
		return false;
	}

	public void setScreenshotCacheEnabled(boolean enabled) {
		if (enabled != screenshotCacheEnabled) {
			// If allocation fails, the else branch runs, so the buffers are cleared and the flag
			// stays false.
			if (enabled && allocateScreenshotCache()) {
				screenshotCacheEnabled = true;
			}
			else {
				pixels = null;
				if (screenshotCache != null) {
					screenshotCache.recycle();
				}
				screenshotCache = null;
				screenshotCacheEnabled = false;
			}
		}
	}

	public Bitmap savePixels() {
		GL10 gl10 = (GL10) gl.get();
		if (null == gl10) {
			return null;
		}

		try {
			int width = glSurfaceView.getWidth();
			int height = glSurfaceView.getHeight();

			if (null == pixels || width * height != pixels.length) {
				pixels = new int[width * height];
			}

			// glReadPixels reads from the GL context current on the calling thread, so this needs
			// to run on the view's render thread.
			pixels = captureGLPixels(gl10, width, height);
			pixels = correctCapturedPixels(pixels, width, height);

			// Recycles the Bitmap returned by the previous call, so a caller must copy that Bitmap
			// before calling again.
			if (screenshotCache != null) {
				LibLog.v(TAG, "Recycling old OpenGL screneshot cache bitmap");
				screenshotCache.recycle();
			}
			screenshotCache = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

			return screenshotCache;
		} catch (OutOfMemoryError e) {
			Log.w("Applause", "Unable to capture OpenGL screenshot due to lack of memory");
		}

		return null;
	}
	
	private int[] captureGLPixels(GL10 gl, int width, int height) {
		IntBuffer buffer = IntBuffer.wrap(pixels);
		buffer.position(0);

		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
		return pixels;
	}

	// Flips the image vertically and swaps the red and blue channels
	private int[] correctCapturedPixels(int[] pixels, int width, int height) {
		// The outer index walks rows and the inner index walks columns. For height 3 the limit is
		// 2, so row 0 swaps with row 2 and row 1 with itself, converted once because both pixels
		// are read before either write.
		for (int x = 0; x < (height + 1) / 2; x++) {
			for (int y = 0; y < width; y++) {
				int topPixel = pixels[(x * width) + y];
				int bottomPixel = pixels[((height - 1 - x) * width) + y];

				int alpha = topPixel & 0xff00ff00;
				// Keeps the bits under 0xff00ff00 and swaps the lowest byte with bits 16 to 23;
				// for example, 0x11223344 becomes 0x11443322.
				topPixel = alpha | ((topPixel & 0x000000ff) << 16) | ((topPixel & 0x00ff0000) >> 16);
				pixels[((height - 1 - x) * width) + y] = topPixel;

				alpha = bottomPixel & 0xff00ff00;
				bottomPixel = alpha | ((bottomPixel & 0x000000ff) << 16) | ((bottomPixel & 0x00ff0000) >> 16);
				pixels[(x * width) + y] = bottomPixel;
			}
		}
		return pixels;
	}

	@Override
	public GL wrap(GL gl) {
		this.gl.set(gl);
		return gl;
	}

}
