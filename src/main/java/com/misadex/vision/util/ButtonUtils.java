/*
 * Picks the large or the small text size for a button so that its text fits the available content
 * area.
 */
package com.misadex.vision.util;

import android.graphics.Rect;
import android.util.TypedValue;
import android.widget.TextView;

public class ButtonUtils {
    public static void updateTextSize(TextView button, float largeTextSize, float smallTextSize) {
        // Uses the measured size minus padding, so call it after layout measurement. Before that,
        // both sizes are 0 and any non-empty text gets the small size.
        updateTextSize(button,
                    button.getMeasuredWidth() - button.getPaddingLeft() - button.getPaddingRight(),
                    button.getMeasuredHeight() - button.getPaddingTop() - button.getPaddingBottom(),
                    largeTextSize,
                    smallTextSize);
    }

    public static void updateTextSize(TextView button, int width, int height, float largeTextSize, float smallTextSize) {
        String buttonText = button.getText().toString();
        Rect textBounds = new Rect();
        // Sizes are compared and set in pixels, so both arguments must be pixel values. The large
        // size is applied first because the text is measured with the paint's current size.
        if (button.getTextSize() != largeTextSize) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
        }
        button.getPaint().getTextBounds(buttonText, 0, buttonText.length(), textBounds);
        int textWidth = (int) Math.ceil(button.getPaint().measureText(buttonText));
        int textHeight = textBounds.height();
        // Text with a line break always gets the small size. Otherwise, for example, a 100 px
        // width and text measuring 120 px at the large size also give small.
        if (buttonText.contains("\n")
                || width < textWidth
                || height < textHeight) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        } else {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
        }
    }
}
