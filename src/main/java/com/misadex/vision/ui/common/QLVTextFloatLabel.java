/*
 * Lays out a text view and a network image so that the text wraps around the image. The view
 * itself serves as a LeadingMarginSpan2 whose indent width and indented line count are taken from
 * the image's laid-out size. When the image lays out with a drawable, those values are recomputed
 * and the text is set again so the span uses them. Each setText also schedules a one-time layout
 * callback that fixes the text view's height to its line count times its line height.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;

public class QLVTextFloatLabel extends RelativeLayout implements LeadingMarginSpan.LeadingMarginSpan2 {

    @SuppressWarnings("unused")
    private static final String TAG = "QLVTextFloatLabel";

    private final TextView mLabelText;

    private final NetworkImageView mLabelImage;

    /**
     * Number of leading lines indented. It stays 0, meaning no indent, until the image has laid
     * out with a drawable.
     */
    private int mLines = 0;

    /**
     * Indent width in pixels: the image width plus its horizontal margins.
     */
    private int mMargin = 0;

    public QLVTextFloatLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.qlv_text_float_label, this, true);
        mLabelText = (TextView) findViewById(R.id.text);
        mLabelImage = (NetworkImageView) findViewById(R.id.image);

        // Move the Picture down
        final float fontSpacing = mLabelText.getPaint().getFontSpacing();
        final float textSize = mLabelText.getPaint().getTextSize();
        // Moves the image down by the font's extra spacing so its top lines up with the first line
        // of text. For example, a spacing of 20 with a text size of 16 gives a top margin of 4.
        if (fontSpacing > textSize) {
            RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) mLabelImage.getLayoutParams();
            imageParams.topMargin = (int) (fontSpacing - textSize);
            mLabelImage.setLayoutParams(imageParams);
        }

        // Set mLabelText to match Parent
        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) mLabelText.getLayoutParams();
        // The text spans the full width; the span alone keeps the first lines clear of the image.
        textParams.width = LayoutParams.MATCH_PARENT;
        textParams.height = LayoutParams.WRAP_CONTENT;
        mLabelText.setLayoutParams(textParams);

        // Calculate the size of the Picture to SpannableString
        mLabelImage.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Without a drawable the previous indent values are kept, so an empty image takes
                // no space from the text.
                if (mLabelImage.getDrawable() != null) {
                    final RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) mLabelImage.getLayoutParams();
                    final int imageHeight = bottom - top + imageParams.topMargin + imageParams.bottomMargin;
                    final int imageWidth = right - left + imageParams.leftMargin + imageParams.rightMargin;
                    final float lineHeight = mLabelText.getLineHeight();
                    // For example, an image 50 px tall including margins with 20 px lines gives
                    // ceil(2.5) = 3 indented lines.
                    mLines = (int) Math.ceil(imageHeight / lineHeight);
                    mMargin = imageWidth;
                    // The span's values are only read during text layout, so the text must be set
                    // again to apply the new ones.
                    setText(mLabelText.getText()); // Re-apply text, so the leadingMargin is working
                }
            }
        });
    }

    public QLVTextFloatLabel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QLVTextFloatLabel(Context context) {
        this(context, null);
    }

    public void setText(final CharSequence text) {
        ViewTreeObserver.OnGlobalLayoutListener glListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so it runs once per setText.
                mLabelText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLabelText.getLayoutParams();
                // Fixes the height to whole lines, e.g. 4 lines × 20 px = 80 px.
                params.height = mLabelText.getLineCount() * mLabelText.getLineHeight();
                mLabelText.setLayoutParams(params);
            }
        };
        final SpannableString temp = new SpannableString(text);
        if (text.length() > 0) {
            // Empty text gets no span. The span ends before the last character.
            temp.setSpan(this, 0, text.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mLabelText.getViewTreeObserver().addOnGlobalLayoutListener(glListener);
        mLabelText.setText(temp);
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        mLabelImage.setImageUrl(url, imageLoader);
    }

    public void setImageVisibility(int visibility) {
        mLabelImage.setVisibility(visibility);
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The framework passes first = true for the first getLeadingMarginLineCount lines, so only
        // those mLines lines are indented.
        return first ? mMargin : 0;
    }

    @Override
    public int getLeadingMarginLineCount() {
        return mLines;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {

    }
}
