/*
 * A text span that measures and draws its range with one fixed Typeface. Its factory builds a
 * string covered end to end by such a span, using a font fetched from the Typefaces cache.
 */
package com.misadex.vision.ui.style;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {
	private Typeface typeface;

	public TypefaceSpan(final Typeface typeface) {
		this.typeface = typeface;
	}

	public static SpannableString getStringWithFont(final String text, final Context context, final int fontType) {
        SpannableString ss = new SpannableString(text);
        Typeface typeface = Typefaces.getTypeface(context, fontType);
        ss.setSpan(new TypefaceSpan(typeface), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
	}

    @Override
    public void updateMeasureState(TextPaint p) {
        // The typeface is set in both the measure and the draw states, so measured widths match
        // what is drawn; subpixel text positioning is switched on in both as well.
        p.setTypeface(typeface);
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
