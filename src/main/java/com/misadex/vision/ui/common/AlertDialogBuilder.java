/*
 * Collects dialog settings (title, message, up to three button labels with click listeners, a
 * content view, immersive and close-button flags, extra show listeners) partly in its own fields
 * and partly in a wrapped platform AlertDialog.Builder. create() inflates a custom title, picks or
 * builds the content view and builds the dialog. Most styling waits for an OnShowDialogInterface
 * attached in create(). When the dialog appears, it adjusts the platform panels, wires the close
 * button, runs the added show listeners and then fills the buttons found inside the content view.
 * Settings forwarded to mBuilder only count if made before create().
 */
package com.misadex.vision.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.crashlytics.android.Crashlytics;
import com.misadex.vision.R;
import com.misadex.vision.ui.style.Enabler;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * T is the concrete builder type; each setter returns this cast to T, an unchecked cast that holds
 * when a subclass passes itself as T.
 */
public class AlertDialogBuilder<T extends AlertDialogBuilder<T>> {
    /**
     * Sentinel in getButton for a value matching none of the three button constants; it can be
     * compared against resource ids because Android resource ids are nonzero.
     */
    private static final int BUTTON_ID_NONE = 0;
    /**
     * Themed wrapper used to inflate the title and message layouts and to read strings and
     * dimensions, so they follow the dialog theme rather than the caller's.
     */
    private final Context mContext;
    /**
     * Receives only what the platform builder handles itself (cancelable, cancel listener, list
     * items, adapter, custom title and view); the other fields are applied in create() or when the
     * dialog is shown.
     */
    protected final AlertDialog.Builder mBuilder;
    /**
     * Button texts are stored already wrapped by makeSpannedButtonLabel; a null text means the
     * matching button is hidden when the dialog shows.
     */
    private CharSequence mPositiveButtonText;
    /**
     * When a button's listener is null, a click on that button only dismisses the dialog.
     */
    private DialogInterface.OnClickListener mPositiveButtonListener;
    private CharSequence mNegativeButtonText;
    private DialogInterface.OnClickListener mNegativeButtonListener;
    private CharSequence mNeutralButtonText;
    private DialogInterface.OnClickListener mNeutralButtonListener;
    /**
     * Title and message are kept as plain Strings via toString(), so any spans in the passed
     * CharSequence are dropped.
     */
    private CharSequence mTitle;
    private CharSequence mMessage;
    /**
     * Inflated anew on each create() call and null before the first one.
     */
    private View mTitleView;
    /**
     * Either the caller's view from setView or, when none was given, the message layout built in
     * create(); onShow looks up the dialog buttons inside this view.
     */
    private View mContentView;
    /**
     * When true, create() makes the window non-focusable and onShow applies the immersive UI flags
     * and restores focusability.
     */
    private boolean mIsImmersive;
    private boolean mCloseButtonEnabled;
    /**
     * Created lazily by the first addOnShowListener; the copy-on-write list lets onShow iterate
     * over a snapshot even if a listener adds another one meanwhile.
     */
    private CopyOnWriteArrayList<DialogInterface.OnShowListener> mOnShowListeners;
    /**
     * Chooses whether the close button cancels the dialog, which also fires the cancel listener,
     * or only dismisses it.
     */
    private boolean mCancelOnClose;

    /**
     * One span instance shared by every button label, built once per builder from the font asset
     * named by R.string.font_default.
     */
    private final CustomTypefaceSpan mTypefaceSpan;

    /**
     * Reads android:alertDialogTheme from the caller's theme and uses that theme for both the
     * wrapper context and the platform builder.
     */
    public AlertDialogBuilder(Context context) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.alertDialogTheme});
        try {
            // getResourceId returns R.style.AlertDialogTheme when the attribute is unset or not a
            // resource reference.
            int dialogContext = ta.getResourceId(0, R.style.AlertDialogTheme);
            mContext = new ContextThemeWrapper(context, dialogContext);
            // The typeface is loaded from assets on every construction; Typeface.createFromAsset
            // throws if no asset exists at that path.
            mTypefaceSpan = new CustomTypefaceSpan(Typeface.createFromAsset(context.getAssets(),
                    context.getResources().getString(R.string.font_default)));

            mBuilder = new AlertDialog.Builder(context, dialogContext);
        } finally {
            // The TypedArray is recycled even if typeface loading throws.
            ta.recycle();
        }
    }

    /**
     * Same setup as the other constructor, but with an explicit theme instead of the one read from
     * android:alertDialogTheme.
     */
    public AlertDialogBuilder(Context context, int theme) {
        mContext = new ContextThemeWrapper(context, theme);
        mTypefaceSpan = new CustomTypefaceSpan(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.font_default)));

        mBuilder = new AlertDialog.Builder(context, theme);
    }

    /**
     * Returns the title view from the latest create() call, or null if create() has not run yet.
     */
    public View getTitleView() {
        return mTitleView;
    }

    @NonNull
    public T setTitle(@StringRes int titleResId) {
        return setTitle(mContext.getString(titleResId));
    }

    @NonNull
    public T setTitle(CharSequence title) {
        // A null title throws NullPointerException here.
        mTitle = title.toString();
        return (T) this;
    }

    public T setMessage(@StringRes int messageResId) {
        return setMessage(mContext.getResources().getString(messageResId));
    }

    @NonNull
    public T setMessage(CharSequence message) {
        // A null message throws NullPointerException here; to get the default message layout,
        // leave setView unset.
        mMessage = message.toString();
        return (T) this;
    }

    @NonNull
    public T setPositiveButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(mContext.getString(textId), listener);
    }

    @NonNull
    public T setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mPositiveButtonText = makeSpannedButtonLabel(text);
        mPositiveButtonListener = listener;
        return (T) this;
    }

    @NonNull
    public T setNegativeButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(mContext.getResources().getString(textId), listener);
    }

    @NonNull
    public T setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mNegativeButtonText = makeSpannedButtonLabel(text);
        mNegativeButtonListener = listener;
        return (T) this;
    }

    @NonNull
    public T setNeutralButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        return setNeutralButton(mContext.getString(textId), listener);
    }

    @NonNull
    public T setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mNeutralButtonText = makeSpannedButtonLabel(text);
        mNeutralButtonListener = listener;
        return (T) this;
    }

    /**
     * Wraps the text in a SpannableString with mTypefaceSpan over its whole length; for "OK" the
     * span covers 0 to 2. INCLUSIVE_EXCLUSIVE means text inserted at the start would take the font
     * and text appended at the end would not.
     */
    @NonNull
    protected SpannableString makeSpannedButtonLabel(CharSequence text) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(mTypefaceSpan, 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @NonNull
    public T setCloseButtonEnabled(boolean enabled) {
        mCloseButtonEnabled = enabled;
        return (T) this;
    }

    /**
     * Forwarded straight to the platform builder, so it must come before create() to affect the
     * built dialog.
     */
    public T setCancelable(boolean cancelable) {
        mBuilder.setCancelable(cancelable);
        return (T) this;
    }

    /**
     * Only affects the close button wired in onShow; the back key and outside touches follow
     * setCancelable instead.
     */
    public T setCancelOnClose(boolean cancelable) {
        mCancelOnClose = cancelable;
        return (T) this;
    }

    @NonNull
    public T setOnCancelListener(DialogInterface.OnCancelListener listener) {
        // The cancel listener also fires when the close button cancels with
        // setCancelOnClose(true).
        mBuilder.setOnCancelListener(listener);
        return (T) this;
    }

    @NonNull
    public T setView(View contentView) {
        // A view that already has a parent is detached from it in create().
        mContentView = contentView;
        return (T) this;
    }

    @NonNull
    public T addOnShowListener(DialogInterface.OnShowListener listener) {
        if (mOnShowListeners == null) {
            mOnShowListeners = new CopyOnWriteArrayList<DialogInterface.OnShowListener>();
        }
        mOnShowListeners.add(listener);
        return (T) this;
    }

    /**
     * Setup single choice items.
     *
     * @param itemsId         the resource id for the list of items to show.
     * @param checkedItem     specifies which item is checked. If -1 no items are checked.
     * @param itemClickListen called when an item in the list is selected
     * @return This AlertDialogBuilder for chaining.
     */
    @NonNull
    public T setSingleChoiceItems(@ArrayRes int itemsId, int checkedItem, DialogInterface.OnClickListener itemClickListen) {
        // Loads a string array from the themed resources and delegates to the CharSequence[]
        // overload.
        CharSequence[] items = mContext.getResources().getStringArray(itemsId);
        return setSingleChoiceItems(items, checkedItem, itemClickListen);
    }

    /**
     * Setup single choice items.
     *
     * @param items           the Strings to show.
     * @param checkedItem     specifies which item is checked. If -1 no items are checked.
     * @param itemClickListen called when an item in the list is selected
     * @return This AlertDialogBuilder for chaining.
     */
    @NonNull
    public T setSingleChoiceItems(CharSequence[] items, int checkedItem,
                                  DialogInterface.OnClickListener itemClickListen) {
        // CheckedItemAdapter gives item ids equal to positions and reports them stable; rows use
        // the app's select_dialog_item layout with android.R.id.text1 as the text view.
        CheckedItemAdapter adapter = new CheckedItemAdapter(mContext,
                R.layout.select_dialog_item, android.R.id.text1, items);
        return setSingleChoiceItems(adapter, checkedItem, itemClickListen);
    }

    /**
     * Setup single choice items.
     *
     * @param adapter         a {@link ListAdapter} to provide the list of items.
     * @param checkedItem     specifies which item is checked. If -1 no items are checked.
     * @param itemClickListen called when an item in the list is selected
     * @return This AlertDialogBuilder for chaining.
     */
    @NonNull
    public T setSingleChoiceItems(ListAdapter adapter, int checkedItem,
                                  DialogInterface.OnClickListener itemClickListen) {
        // The platform builder creates its own list view from this adapter; onShow later pads that
        // list.
        mBuilder.setSingleChoiceItems(adapter, checkedItem, itemClickListen);
        return (T) this;
    }

    @NonNull
    public T setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mBuilder.setOnItemSelectedListener(listener);
        return (T) this;
    }

    @NonNull
    public T setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        mBuilder.setAdapter(adapter, listener);
        return (T) this;
    }

    @NonNull
    public T setImmersive(boolean immersive) {
        mIsImmersive = immersive;
        return (T) this;
    }

    @NonNull
    public Context getContext() {
        return mContext;
    }

    @NonNull
    public AlertDialog create() {
        // A new title view is inflated on each call and filled with mTitle; a null mTitle leaves
        // the TextView empty.
        mTitleView = LayoutInflater.from(mContext).inflate(R.layout.qlv_dialog_title, null, false);
        TextView viewTitle = mTitleView.findViewById(R.id.title);
        viewTitle.setText(mTitle);

        // Sets a Crashlytics custom key to the simple class name of mContext before the dialog is
        // built.
        Crashlytics.setString("dialog_on_create_context_name", mContext.getClass().getSimpleName());

        // custom title
        mBuilder.setCustomTitle(mTitleView);

        // With no view set, the message layout is built and stored, so a second create() reuses
        // it. A given view is first detached from any earlier parent, because a view can have only
        // one parent and adding it to the new dialog would throw IllegalStateException.
        if (mContentView == null) {
            mContentView = createContentView();
        } else if (mContentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mContentView.getParent()).removeView(mContentView);
        }
        mBuilder.setView(mContentView);

        // The dialog's window exists once the dialog is constructed, so getWindow() below returns
        // a window even before show().
        final AlertDialog dialog = mBuilder.create();

        if (mIsImmersive) {
            // not focusable until shown; cleared again in the show listener
            Window window = dialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        // style customization of the dialog and its buttons happens when it is shown
        dialog.setOnShowListener(new OnShowDialogInterface(dialog) {
            @Override
            public void onShow(DialogInterface dialog) {
                super.onShow(dialog);
            }
        });

        return dialog;
    }

    /**
     * Builds through create() and shows the dialog. A BadTokenException, which the window manager
     * throws when the window token is no longer valid, is caught and logged to Crashlytics with
     * the message text. The dialog is still returned even though it was not shown.
     */
    public AlertDialog show() {

        final AlertDialog dialog = create();
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Crashlytics.log(Log.INFO, "AlertDialogBuilder", mMessage != null ? mMessage.toString() : "");
            Crashlytics.logException(e);
        }
        return dialog;
    }

    /**
     * Builds the default content: inflates the message layout with the themed context and sets
     * mMessage in its message view. It is called only when no view was set, and subclasses can
     * override it.
     */
    protected View createContentView() {
        View contentView = LayoutInflater.from(mContext).
                inflate(R.layout.qlv_dialog_message, null, false);
        TextView message = (TextView) contentView.findViewById(R.id.message);
        message.setText(mMessage);
        return contentView;
    }

    /**
     * Maps a DialogInterface button constant to the matching view id inside mContentView. It
     * returns null for any other value, or when mContentView is still null because create() has
     * not run and setView was not called. Example: BUTTON_NEUTRAL looks up R.id.neutral_button.
     */
    private Button getButton(int which) {
        if (mContentView != null) {
            int buttonId = BUTTON_ID_NONE;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    buttonId = R.id.positive_button;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    buttonId = R.id.negative_button;
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    buttonId = R.id.neutral_button;
                    break;
            }
            if (buttonId != BUTTON_ID_NONE) {
                return (Button) mContentView.findViewById(buttonId);
            }
        }
        return null;
    }

    /**
     * Passes the found button, possibly null, to Enabler.toggleView. It returns the raw
     * AlertDialogBuilder type rather than T, so a chain continued after it loses the subclass
     * type.
     */
    public AlertDialogBuilder setButtonEnabled(int whichButton, boolean enable) {
        Enabler.toggleView(getButton(whichButton), enable);
        return this;
    }

    /**
     * Array adapter whose item id is the position and whose ids are reported as stable, which
     * ListView needs in order to keep checked items by id.
     */
    private static class CheckedItemAdapter extends ArrayAdapter<CharSequence> {
        public CheckedItemAdapter(Context context, int resource, int textViewResourceId, CharSequence[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Applies the common layout and button setup to the dialog when it is shown.
     **/
    public abstract class OnShowDialogInterface implements DialogInterface.OnShowListener {

        /**
         * The same dialog the platform later passes to onShow; it is kept so that inner click
         * handlers can dismiss it.
         */
        private AlertDialog mAlertDialog;

        public OnShowDialogInterface(AlertDialog dialog) {
            mAlertDialog = dialog;
        }

        /**
         * Order of steps: hide the title divider, size and pad the parent panel, pad the custom
         * panel, clear the top panel's minimum height, wire the close button, pad the list, apply
         * immersive flags, run the extra listeners, fill the buttons inside mContentView, and set
         * the row's weight sum.
         */
        @Override
        public void onShow(final DialogInterface dialog) {
            // handle remove divider
            final int titleDividerId = mAlertDialog.getContext()
                    .getResources()
                    .getIdentifier("titleDivider", "id", "android");
            final View titleDivider = mAlertDialog.findViewById(titleDividerId);
            if (titleDivider != null) {
                // remove the dividing line between the title text and the content view
                titleDivider.setVisibility(View.GONE);
            }

            Resources.Theme theme = mContext.getTheme();
            TypedArray ta = theme.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            // actionBarSize is resolved from the themed context and is 0 when the theme lacks it;
            // the float is truncated to whole pixels.
            int actionBarHeight = (int) ta.getDimension(0, 0);
            ta.recycle();

            int dialogPaddingTop = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_padding_top);
            int dialogPaddingBottom = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_padding_bottom);
            int dialogPaddingLeft = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_padding_left);
            int dialogPaddingRight = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_padding_right);

            // handle parent panel padding and size
            final int parentPanelId = mAlertDialog.getContext().getResources().getIdentifier("parentPanel", "id", "android");
            final View parentPanel = mAlertDialog.findViewById(parentPanelId);
            if (parentPanel != null) {
                // Top padding is the dialog top padding plus the action bar height; example: 56 px
                // plus 24 px gives 80 px above the panel.
                parentPanel.setPadding(dialogPaddingLeft, dialogPaddingTop + actionBarHeight, dialogPaddingRight, dialogPaddingBottom);

                // Width is fixed to R.dimen.dialog_width and height wraps the content; the new
                // params replace the panel's existing ones and pin it to the top centre.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) getContext().getResources().getDimension(R.dimen.dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                parentPanel.setLayoutParams(params);
            }

            // One spacing dimension serves as the custom panel's bottom padding and the list's top
            // and bottom padding; getDimensionPixelOffset truncates rather than rounds.
            int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.epg_grid_spacing);
            // handle custom panel padding
            final int customId = mAlertDialog.getContext().getResources().getIdentifier("custom", "id", "android");
            final View customPanel = mAlertDialog.findViewById(customId);
            if (customPanel != null) {
                customPanel.setPadding(0, 0, 0, padding);
            }

            // handle top panel min height removal
            final int topPanelId = mAlertDialog.getContext().getResources().getIdentifier("topPanel", "id", "android");
            final View topPanel = mAlertDialog.findViewById(topPanelId);
            if (topPanel != null) {
                // remove the minimum height from the top panel
                topPanel.setMinimumHeight(0);
            }

            // The close view is searched in the whole dialog, so it can come from the custom title
            // or from the content view.
            View closeBtn = mAlertDialog.findViewById(R.id.close);
            if (closeBtn != null) {
                closeBtn.setVisibility(mCloseButtonEnabled ? View.VISIBLE : View.GONE);

                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // cancel() also fires the listener from setOnCancelListener, while
                        // dismiss() does not.
                        if (mCancelOnClose) {
                            dialog.cancel();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            }

            // handle list view padding
            ListView listView = mAlertDialog.getListView();
            if (listView != null) {
                listView.setPadding(0, padding, 0, padding);
            }

            // Focusability is restored only after the decor view has the immersive flags, matching
            // the FLAG_NOT_FOCUSABLE set in create().
            if (mIsImmersive) {
                mAlertDialog.getWindow().getDecorView().setSystemUiVisibility(getImmersiveUIFlags());
                mAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

            // Extra listeners run before the buttons below are filled, so they see the buttons
            // before text, visibility and click handlers are set.
            if (mOnShowListeners != null && mOnShowListeners.size() > 0) {
                for (DialogInterface.OnShowListener listener : mOnShowListeners) {
                    listener.onShow(dialog);
                }
            }

            // Buttons come from mContentView, not the platform button bar; mContentView is
            // non-null here because create() always sets it, and any button the layout lacks stays
            // null and is skipped.
            Button positiveButton = (Button) mContentView.findViewById(R.id.positive_button);
            Button negativeButton = (Button) mContentView.findViewById(R.id.negative_button);
            Button neutralButton = (Button) mContentView.findViewById(R.id.neutral_button);
            Button bottomButton = (Button) mContentView.findViewById(R.id.bottom_button);
            // Counts the buttons shown in the button row; the count becomes the container's weight
            // sum.
            int buttonCount = 0;
            if (positiveButton != null) {
                if (mPositiveButtonText != null) {
                    positiveButton.setVisibility(View.VISIBLE);
                    positiveButton.setText(mPositiveButtonText);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A set listener replaces the default dismiss, so nothing here closes
                            // the dialog after it runs; the listener must dismiss if needed.
                            if (mPositiveButtonListener != null) {
                                mPositiveButtonListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                            } else {
                                mAlertDialog.dismiss();
                            }
                        }
                    });
                    buttonCount++;
                } else {
                    positiveButton.setVisibility(View.GONE);
                }
            }

            if (neutralButton != null) {
                if (mNeutralButtonText == null) {
                    neutralButton.setVisibility(View.GONE);
                } else {
                    buttonCount++;
                    neutralButton.setVisibility(View.VISIBLE);
                    neutralButton.setText(mNeutralButtonText);
                    neutralButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mNeutralButtonListener != null) {
                                mNeutralButtonListener.onClick(dialog, AlertDialog.BUTTON_NEUTRAL);
                            } else {
                                mAlertDialog.dismiss();
                            }
                        }
                    });
                }
            }

            // The negative button is handled only when the layout has both the negative slot and
            // the bottom slot.
            if (negativeButton != null && bottomButton != null) {
                if (mNegativeButtonText == null) {
                    negativeButton.setVisibility(View.GONE);
                    bottomButton.setVisibility(View.GONE);
                } else {
                    // with two buttons already in the row, the negative one goes to the bottom slot
                    if (buttonCount != 2) {
                        buttonCount++;
                    } else {
                        Button temp = negativeButton;
                        negativeButton = bottomButton;
                        bottomButton = temp;
                    }
                    negativeButton.setVisibility(View.VISIBLE);
                    negativeButton.setText(mNegativeButtonText);
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mNegativeButtonListener != null) {
                                mNegativeButtonListener.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                            } else {
                                mAlertDialog.dismiss();
                            }
                        }
                    });
                    // After the swap this names the row's negative slot, so the unused one of the
                    // two slots is always hidden.
                    bottomButton.setVisibility(View.GONE);
                }
            }

            LinearLayout buttonContainer = (LinearLayout) mContentView.findViewById(R.id.alert_dialog_buttons_container);
            if (buttonContainer != null) {
                // The weight sum counts only the row's visible buttons; a negative button moved to
                // the bottom slot is not counted. Example: positive and negative only gives 2.
                buttonContainer.setWeightSum(buttonCount);
            }
        }
    }

    /**
     * Returns one of two fixed flag values chosen by API level; it is only called when
     * mIsImmersive is set.
     */
    private int getImmersiveUIFlags() {
        // hidden system bars with fullscreen layout; sticky immersive from KitKat on
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 5894 : 1798;
    }
}
