/*
 * Switches which of two views is visible, optionally cross-fading them with the platform fade
 * animations. Both methods end with the hidden view GONE and the shown view VISIBLE. They differ
 * only in parameter order and in which animation starts first.
 */
package com.misadex.vision.ui.style;

import android.view.View;
import android.view.animation.AnimationUtils;

public class ListViewToggler {
    public static void showList(final View shownView, final View hiddenView, boolean animate) {
        if (animate) {
            hiddenView.startAnimation(AnimationUtils.loadAnimation(hiddenView.getContext(), android.R.anim.fade_out));
            shownView.startAnimation(AnimationUtils.loadAnimation(shownView.getContext(), android.R.anim.fade_in));
        } else {
            // Clearing any running fade keeps an earlier animation from still playing on either
            // view after the immediate switch.
            hiddenView.clearAnimation();
            shownView.clearAnimation();
        }
        hiddenView.setVisibility(View.GONE);
        shownView.setVisibility(View.VISIBLE);
    }

    public static void hideList(final View hiddenView, final View shownView, boolean animate) {
        if (animate) {
            shownView.startAnimation(AnimationUtils.loadAnimation(shownView.getContext(), android.R.anim.fade_in));
            hiddenView.startAnimation(AnimationUtils.loadAnimation(hiddenView.getContext(), android.R.anim.fade_out));
        } else {
            shownView.clearAnimation();
            hiddenView.clearAnimation();
        }
        shownView.setVisibility(View.VISIBLE);
        hiddenView.setVisibility(View.GONE);
    }
}
