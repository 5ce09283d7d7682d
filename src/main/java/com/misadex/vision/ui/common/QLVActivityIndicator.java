/*
 * Draws a spinning busy indicator. A nested drawable paints a coloured arc segment and then a full
 * ring over it. The hosting image view rotates the segment by feeding each value of a looping 0 to
 * 360 animator into the drawable's offset angle. Styled attributes read once in the constructor
 * set the radius, ring width, segment size, both colours with separate alpha fractions, the
 * background and the duration of one turn. The animator runs only while the view is visible and
 * attached: setVisibility, attach and detach start or end it.
 */
package com.misadex.vision.ui.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.misadex.vision.R;

public class QLVActivityIndicator extends AppCompatImageView {

    /**
     * Its geometry depends on mRadius, mRingWidth and the current bounds. Each setter that changes
     * one of these recomputes mCircleBounds before invalidating, and onBoundsChange does the same
     * when the host resizes it.
     */
    public static class CircularProgress extends Drawable {

        private final Paint mRingPaint;
        private final Paint mProgressPaint;
        /**
         * Radius and ring width are stored as absolute values, so a negative argument behaves like
         * its positive counterpart.
         */
        private float mRadius;
        private float mRingWidth;
        /**
         * Both angles are canvas degrees: mProgressAngle is the sweep of the segment, kept in [0,
         * 360), and mOffsetAngle is where it starts, shifted so that offset 0 points at 12
         * o'clock.
         */
        private float mProgressAngle;
        private float mOffsetAngle;
        /**
         * The arcs are drawn into this square, which stays empty until the bounds, radius or ring
         * width change.
         */
        private RectF mCircleBounds;

        public CircularProgress(float radius) {
            mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCircleBounds = new RectF(0f, 0f, 0f, 0f);

            mRadius = Math.abs(radius);
            mRingWidth = 0f;
            mOffsetAngle = 0f;
            mProgressAngle = 0f;
        }

        /**
         * The width also decides the paint style and shrinks the drawing square, so both are
         * rebuilt here.
         */
        public void setRingWidth(float ringWidth) {
            mRingWidth = Math.abs(ringWidth);
            updateBrushes();
            updateCircleBounds();

            invalidateSelf();
        }

        public void setRingColor(int color) {
            mRingPaint.setColor(color);
            invalidateSelf();
        }

        public void setProgressColor(int color) {
            mProgressPaint.setColor(color);
            invalidateSelf();
        }

        /**
         * A positive width turns both paints into strokes of that width. Zero switches them to
         * fill, which together with useCenter in draw makes the segment a filled pie wedge.
         */
        private void updateBrushes() {
            if (mRingWidth > 0) {
                mRingPaint.setStyle(Paint.Style.STROKE);
                mProgressPaint.setStyle(Paint.Style.STROKE);
                mRingPaint.setStrokeWidth(mRingWidth);
                mProgressPaint.setStrokeWidth(mRingWidth);
            } else {
                mRingPaint.setStyle(Paint.Style.FILL);
                mProgressPaint.setStyle(Paint.Style.FILL);
            }
        }

        /**
         * Builds a square of side 2 * radius around the exact centre of the bounds, then insets it
         * by the full ring width on each side. For bounds 0..100 and radius 40 the square is
         * 10..90; with a ring width of 10 it becomes 20..80 in each direction.
         */
        private void updateCircleBounds() {
            Rect bounds = copyBounds();

            float left = bounds.exactCenterX() - mRadius;
            float right = bounds.exactCenterX() + mRadius;
            float top = bounds.exactCenterY() - mRadius;
            float bottom = bounds.exactCenterY() + mRadius;

            RectF rect = new RectF(left, top, right, bottom);
            if (mRingWidth > 0) {
                rect.inset(mRingWidth, mRingWidth);
            }

            mCircleBounds = rect;
        }

        /**
         * Clamps the fraction to [0, 1] before scaling to degrees, so 0.25 gives 90. A fraction of
         * 1 gives 360, which setProgressAngle reduces to 0.
         */
        public void setProgress(float progressFraction) {
            setProgressAngle(Math.min(Math.max(progressFraction, 0f), 1f) * 360f);
        }

        public void setProgressAngle(float degree) {
            // The modulo keeps the sweep below a full turn: 450 becomes 90, and -90 also becomes
            // 90.
            mProgressAngle = Math.abs(degree) % 360f;
            invalidateSelf();
        }

        public void setOffset(float offsetFraction) {
            setOffsetAngle(Math.min(Math.max(offsetFraction, 0f), 1f) * 360f);
        }

        public void setOffsetAngle(float degree) {
            // Adds 270 because canvas angle 0 is at 3 o'clock and 270 is at 12 o'clock. A value of
            // 0 therefore starts the arc at the top, and 90 gives (90 + 270) % 360 = 0, the 3
            // o'clock position.
            mOffsetAngle = (Math.abs(degree) + 270f) % 360f;
            invalidateSelf();
        }

        public float getRadius() {
            return mRadius;
        }

        public void setRadius(float radius) {
            mRadius = Math.abs(radius);

            updateBrushes();
            updateCircleBounds();
            invalidateSelf();
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            updateCircleBounds();
        }

        @Override
        protected boolean onLevelChange(int level) {
            invalidateSelf();
            return true;
        }

        @Override
        public void setAlpha(int alpha) {
            mProgressPaint.setAlpha(alpha);
            mRingPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            mRingPaint.setColorFilter(cf);
            mProgressPaint.setColorFilter(cf);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicHeight() {
            // The intrinsic size is the diameter rounded up, so radius 40.5 gives 81. The host's
            // onMeasure and the CENTER scale type both rely on it.
            return (int) Math.ceil(mRadius * 2f);
        }

        @Override
        public int getIntrinsicWidth() {
            return (int) Math.ceil(mRadius * 2f);
        }

        @Override
        public void draw(Canvas canvas) {
            if (mCircleBounds != null) {
                // Without a ring width the segment includes the centre and becomes a wedge; with
                // one it is only the stroked arc.
                boolean useCenter = !(mRingWidth > 0);
                canvas.drawArc(mCircleBounds, mOffsetAngle, mProgressAngle, useCenter, mProgressPaint);
                // The ring is drawn second as a full 360 degree sweep, so it paints over the
                // segment; the segment shows through only where the ring colour is partly
                // transparent.
                canvas.drawArc(mCircleBounds, 360f, 360f, false, mRingPaint);
            }
        }
    }

    /**
     * Created once in the constructor and shown as this view's image; the public colour, size and
     * width setters forward to it.
     */
    private final CircularProgress mProgressDrawable;
    /**
     * Loops from 0 to 360 without end, and each frame becomes the drawable's offset angle.
     */
    private final ValueAnimator mAnimator;

    public QLVActivityIndicator(Context context) {
        this(context, null);
    }

    public QLVActivityIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.activityIndicatorStyle);
    }

    /**
     * Reads attributes by position in the styleable array, with the style attribute and the
     * QLVActivityIndicator style as defaults. The literal fallbacks apply when neither supplies a
     * value.
     */
    public QLVActivityIndicator(Context context, AttributeSet attrs, int styleResId) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.QLVActivityIndicator, styleResId, R.style.QLVActivityIndicator);

        // The radius falls back to 40 and the ring width to 10, both taken as pixel dimensions.
        float radius = array.getDimension(2, 40f);
        radius = Math.abs(radius);

        mProgressDrawable = new CircularProgress(radius);
        mProgressDrawable.setRingWidth(Math.abs(array.getDimension(5, 10f)));
        // The segment sweep is in degrees and defaults to 90, a quarter circle.
        mProgressDrawable.setProgressAngle(array.getFloat(8, 90f));
        int intialSegmentColor = array.getColor(7, 0xFF0000FF);
        // The colour's own alpha is replaced by a separate fraction, clamped to [0, 1] and scaled
        // to 0..255. A fraction of 0.5 gives (int) 127.5 = 127.
        int segmentColor = Color.argb(
                (int) (Math.min(Math.max(array.getFloat(6, 1f), 0f), 1f) * 255),
                Color.red(intialSegmentColor),
                Color.green(intialSegmentColor),
                Color.blue(intialSegmentColor));

        int border = array.getColor(4, 0xFFFF0000);
        // The ring colour is built the same way, with its alpha fraction defaulting to 0.5.
        int ringColor = Color.argb(
                (int) (Math.min(Math.max(array.getFloat(3, .5f), 0f), 1f) * 255),
                Color.red(border),
                Color.green(border),
                Color.blue(border)
        );

        mProgressDrawable.setProgressColor(segmentColor);
        mProgressDrawable.setRingColor(ringColor);

        setBackgroundColor(array.getColor(1, Color.TRANSPARENT));

        // CENTER draws the drawable at its intrinsic diameter, unscaled and centred in the view.
        setScaleType(ScaleType.CENTER);
        setImageDrawable(mProgressDrawable);

        mAnimator = ValueAnimator.ofFloat(0f, 360f);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgressDrawable.setOffsetAngle((float) animation.getAnimatedValue());
            }
        });
        // This is the duration of one full turn, 1000 ms when not styled.
        mAnimator.setDuration(array.getInteger(0, 1000));

        array.recycle();

        // Spinning starts at once unless the view was created hidden.
        if (getVisibility() == VISIBLE) {
            startAnimating();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        w -= paddingWidth;
        h -= paddingHeight;

        int drawableWidth = mProgressDrawable.getMinimumWidth();
        int drawableHeight = mProgressDrawable.getMinimumHeight();

        setMeasuredDimension(
                (w < drawableWidth ? drawableWidth : w) + paddingWidth,
                (h < drawableHeight ? drawableHeight : h) + paddingHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // This blocks user interaction by handling all touch events and doing nothing.
        return true;
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == VISIBLE) {
            startAnimating();
        } else {
            stopAnimating();
        }

        super.setVisibility(visibility);
    }

    public QLVActivityIndicator hide() {
        setVisibility(GONE);
        return this;
    }

    public QLVActivityIndicator show() {
        setVisibility(VISIBLE);
        return this;
    }

    public void setRingColor(int color) {
        mProgressDrawable.setRingColor(color);
    }

    public void setSegmentColor(int color) {
        mProgressDrawable.setProgressColor(color);
    }

    /**
     * Degrees pass through setProgressAngle, so negative values become positive and full turns are
     * dropped.
     */
    public void setSegmentSize(float degree) {
        mProgressDrawable.setProgressAngle(degree);
    }

    public void setRingWidth(float width) {
        mProgressDrawable.setRingWidth(width);
    }

    public void setAnimationDuration(long duration) {
        mAnimator.setDuration(duration);
    }

    /**
     * The isStarted check keeps a second call from restarting the spin from 0.
     */
    public void startAnimating() {
        if (!mAnimator.isStarted()) {
            mAnimator.start();
        }
    }

    public void stopAnimating() {
        // end() moves the animator to its final value and stops it, so the next start begins a
        // fresh turn.
        mAnimator.end();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            startAnimating();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the animator before detaching, so it does not keep updating a view that is off
        // screen.
        stopAnimating();
        super.onDetachedFromWindow();
    }
}
