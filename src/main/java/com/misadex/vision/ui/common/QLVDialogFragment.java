/*
 * Base for dialog fragments that can be shown even after the host has saved its state, can keep
 * the screen immersive and pass button results to a handler. show falls back to a state-loss
 * commit, and onCreate picks an alert dialog theme when none was set. onCreateDialog sizes the
 * content wrapper and applies the immersive flags once the dialog is shown. The immersive flag and
 * custom width survive recreation through the saved state. Subclasses call performPositiveAction
 * or performNegativeAction to report the outcome.
 */
package com.misadex.vision.ui.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.misadex.vision.R;

public abstract class QLVDialogFragment extends DialogFragment {

    private static final String TAG = "QLVDialogFragment";
    private static final String SAVED_IS_IMMERSIVE = "is_immersive";
    private static final String SAVED_CUSTOM_WIDTH = "custom_width";

    public interface ResultDelegate {

        public abstract void onDialogPositive(QLVDialogFragment dialogFragment);

        public abstract void onDialogNegative(QLVDialogFragment dialogFragment);
    }

    private ResultDelegate mResultDelegate;
    private boolean mIsImmersive;
    /**
     * Zero means the width comes from the dialog_width dimension.
     */
    private int mCustomWidth;

    @Override
    public void show(FragmentManager manager, String tag) {
        // A null manager is ignored without error.
        if (manager == null) {
            return;
        }

        try {
            // If the normal show throws IllegalStateException, the fragment is added with
            // commitAllowingStateLoss, which does not throw when state has already been saved.
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            FragmentTransaction tx = manager.beginTransaction();
            tx.add(this, tag);
            tx.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mIsImmersive = savedInstanceState.getBoolean(SAVED_IS_IMMERSIVE, false);
            mCustomWidth = savedInstanceState.getInt(SAVED_CUSTOM_WIDTH, 0);
        }

        // Runs only when no theme was set through setStyle. It uses the activity theme's
        // alertDialogTheme, or R.style.AlertDialogTheme when that attribute is missing, with
        // STYLE_NO_FRAME.
        if (getTheme() == 0) {
            TypedArray ta = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.alertDialogTheme});
            try {
                setStyle(STYLE_NO_FRAME, ta.getResourceId(0, R.style.AlertDialogTheme));
            } finally {
                ta.recycle();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(SAVED_IS_IMMERSIVE, mIsImmersive);
        savedInstanceState.putInt(SAVED_CUSTOM_WIDTH, mCustomWidth);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the dialog never dismiss it.
        dialog.setCanceledOnTouchOutside(false);

        // The window starts unfocusable, and onShow clears that flag only after setting the
        // immersive system UI flags on the decor view. The dialog therefore becomes focusable with
        // those flags already in place.
        if (mIsImmersive) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // If the content has this wrapper, it gets padding from dimension resources,
                // top-centre gravity and a width of mCustomWidth, or dialog_width when that is 0.
                // Its parent must be a FrameLayout for the cast to hold.
                RelativeLayout wrapper = (RelativeLayout) dialog.findViewById(R.id.dialog_wrapper);

                if (wrapper != null) {
                    Resources res = dialog.getContext().getResources();
                    wrapper.setPadding(
                            res.getDimensionPixelSize(R.dimen.dialog_padding_left),
                            res.getDimensionPixelSize(R.dimen.dialog_padding_top),
                            res.getDimensionPixelSize(R.dimen.dialog_padding_right),
                            res.getDimensionPixelSize(R.dimen.dialog_padding_bottom)
                    );

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
                    // mCustomWidth is in pixels; any non-zero value, including layout constants
                    // such as MATCH_PARENT, is used as it is.
                    layoutParams.width = mCustomWidth != 0 ? mCustomWidth : (int) res.getDimension(R.dimen.dialog_width);
                    layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                }

                if (mIsImmersive) {
                    Window window = dialog.getWindow();
                    window.getDecorView().setSystemUiVisibility(getImmersiveUIFlags());
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        });

        return dialog;
    }

    /**
     * Sends the result to the first handler found: the explicit delegate, then the target
     * fragment, parent fragment or activity if it implements ResultDelegate. If none does, nothing
     * happens. mResultDelegate is not saved, so after recreation only the other three are tried.
     */
    public void performPositiveAction() {
        if (mResultDelegate != null) {
            mResultDelegate.onDialogPositive(this);
        } else if (getTargetFragment() instanceof ResultDelegate) {
            ((ResultDelegate) getTargetFragment()).onDialogPositive(this);
        } else if (getParentFragment() instanceof ResultDelegate) {
            ((ResultDelegate) getParentFragment()).onDialogPositive(this);
        } else if (getActivity() instanceof ResultDelegate) {
            ((ResultDelegate) getActivity()).onDialogPositive(this);
        }
    }

    /**
     * Uses the same lookup order as performPositiveAction.
     */
    public void performNegativeAction() {
        if (mResultDelegate != null) {
            mResultDelegate.onDialogNegative(this);
        } else if (getTargetFragment() instanceof ResultDelegate) {
            ((ResultDelegate) getTargetFragment()).onDialogNegative(this);
        } else if (getParentFragment() instanceof ResultDelegate) {
            ((ResultDelegate) getParentFragment()).onDialogNegative(this);
        } else if (getActivity() instanceof ResultDelegate) {
            ((ResultDelegate) getActivity()).onDialogNegative(this);
        }
    }

    public void setResultDelegate(ResultDelegate resultDelegate) {
        mResultDelegate = resultDelegate;
    }

    public void setImmersive(boolean immersive) {
        mIsImmersive = immersive;
    }

    public void setCustomWidth(int width) {
        mCustomWidth = width;
    }

    /**
     * Every version gets stable layout, layout under the navigation bar and fullscreen layout, and
     * hides the navigation and status bars. From KitKat on, IMMERSIVE_STICKY is added so that bars
     * revealed by a swipe hide again.
     */
    private int getImmersiveUIFlags() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        return flags;
    }
}
