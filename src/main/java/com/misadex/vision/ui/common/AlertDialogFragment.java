/*
 * Dialog fragment with its own layout: an overlay around a top panel that holds a title, a
 * message, a close icon and up to two buttons. The setters only store values in fields, and
 * onViewCreated reads them after inflation, so they must be called before the view is created to
 * have an effect. Overlay clicks cancel only when cancel-on-outside is set. Each button calls its
 * listener or, without one, a fallback action inherited from QLVDialogFragment.
 */
package com.misadex.vision.ui.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.misadex.vision.R;

public class AlertDialogFragment extends QLVDialogFragment {

    private String mTitle;
    private String mMessage;

    private String mPositiveButtonLabel;
    private DialogInterface.OnClickListener mPositiveButtonClickListener;

    private String mNegativeButtonLabel;
    private DialogInterface.OnClickListener mNegativeButtonClickListener;

    private DialogInterface.OnCancelListener mCancelListener;

    private boolean mCanceledOnTouchOutside;

    private int mOverlayBackgroundResourceId;

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setPositiveButton(String label, DialogInterface.OnClickListener listener) {
        mPositiveButtonLabel = label;
        mPositiveButtonClickListener = listener;
    }

    public void setNegativeButton(String label, DialogInterface.OnClickListener listener) {
        mNegativeButtonLabel = label;
        mNegativeButtonClickListener = listener;
    }

    /**
     * Turning this on also makes the fragment cancelable, since cancel would have no effect
     * otherwise; turning it off leaves the cancelable state unchanged.
     */
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        mCanceledOnTouchOutside = canceledOnTouchOutside;

        if(mCanceledOnTouchOutside && !isCancelable()) {
            setCancelable(true);
        }
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        mCancelListener = listener;
    }

    /**
     * The listener receives getDialog() rather than the dialog argument, and nothing happens when
     * no listener is set.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(mCancelListener != null) {
            mCancelListener.onCancel(getDialog());
        }
    }

    /**
     * 0 means the overlay keeps the background from the layout.
     */
    public void setOverlayBackgroundResource(@DrawableRes int resId) {
        mOverlayBackgroundResourceId = resId;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a non-null container, inflate attaches the layout to it and returns the container
        // itself.
        return inflater.inflate(R.layout.alert_dialog_fragment, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FrameLayout overlay = (FrameLayout) view.findViewById(R.id.dialog_overlay);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check covers a fragment shown embedded, where getDialog() returns null;
                // cancel() then fires onCancel above.
                if(mCanceledOnTouchOutside && getDialog() != null) {
                    getDialog().cancel();
                }
            }
        });

        if(mOverlayBackgroundResourceId != 0) {
            overlay.setBackgroundResource(mOverlayBackgroundResourceId);
        }

        ViewGroup topPanel = (ViewGroup) view.findViewById(R.id.top_panel);
        // The top panel gets an empty click handler, so clicks on it do nothing.
        topPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore click
            }
        });

        // Close always dismisses, whatever the cancelable state, and does not call
        // mCancelListener.
        ImageView close = (ImageView) view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A null title or message leaves the text from the layout in place.
        if(mTitle != null) {
            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setText(mTitle);
        }

        if(mMessage != null) {
            TextView messageView = (TextView) view.findViewById(R.id.message);
            messageView.setText(mMessage);
        }

        Button positive = (Button) view.findViewById(R.id.positive_button);
        // A button is made visible only when it has a label; otherwise it keeps the visibility its
        // layout declares.
        if(mPositiveButtonLabel != null) {
            positive.setText(mPositiveButtonLabel);
            positive.setVisibility(View.VISIBLE);

            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPositiveButtonClickListener != null) {
                        mPositiveButtonClickListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                    } else {
                        // Without a listener, the click falls back to performPositiveAction from
                        // QLVDialogFragment.
                        performPositiveAction();
                    }
                }
            });
        }

        Button negative = (Button) view.findViewById(R.id.negative_button);
        if(mNegativeButtonLabel != null) {
            negative.setText(mNegativeButtonLabel);
            negative.setVisibility(View.VISIBLE);

            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mNegativeButtonClickListener != null) {
                        mNegativeButtonClickListener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
                    } else {
                        // Without a listener, the click falls back to performNegativeAction from
                        // QLVDialogFragment.
                        performNegativeAction();
                    }
                }
            });
        }
    }
}
