/*
 * TextView that fades in when shown and fades out when hidden, using the platform fade animations
 * loaded once at construction.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class MagicLabel extends TextView {

    public Animation fadeInAnimation;
    public Animation fadeOutAnimation;

    public MagicLabel(Context context) {
        super(context);
        init();
    }

    public MagicLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MagicLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so both animations exist before show or hide can run.
     */
    private void init() {
        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
    }

    public void show() {
        setVisibility(VISIBLE);
        this.startAnimation(fadeInAnimation);
    }

    public void hide() {
        // INVISIBLE rather than GONE keeps the label's space in the layout, so nearby views do not
        // shift.
        setVisibility(INVISIBLE);
        this.startAnimation(fadeOutAnimation);
    }
}
