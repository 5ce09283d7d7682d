/*
 * Builds a non-cancelable PIN dialog whose confirm action stays disabled until the PIN is complete
 * and then fires on its own. The confirm action is the positive button, or the first row of an
 * optional button list supplied through setAdapter. All listeners are attached in an on-show
 * listener, because the dialog views can only be looked up once the dialog is shown. mPinCompleted
 * is shared by the PIN listener and the list scroll listener, so row enable states stay consistent
 * when rows are redrawn. show displays the dialog only while the hosting activity is alive.
 */
package com.misadex.vision.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.misadex.vision.R;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.Button;
import com.misadex.vision.ui.common.QLVPINInput;
import com.misadex.vision.ui.style.Enabler;

@SuppressWarnings("deprecation")
public class PinDialogBuilder extends AlertDialogBuilder<PinDialogBuilder> {

	/**
	 * Latest fullCode from the PIN input; read by the scroll listener to decide whether adapter
	 * position 0 is enabled.
	 */
	private boolean mPinCompleted = false;

	/**
	 * When false, setListButtonEnabled leaves list rows untouched, so the PIN no longer drives
	 * their enabled state.
	 */
	private boolean mPinInputEnabled = true;

	private QLVPINInput.OnPINChangedListener mChangedListener;

	/**
	 * Stays null until the dialog is shown with both an adapter and a listener set; every use
	 * checks for null.
	 */
	private ListView mButtonList;

	private ArrayAdapter<String> mAdapter;

	private DialogInterface.OnClickListener mListener;

	public PinDialogBuilder( final Context context, final int themeResId ) {
		super(context, themeResId);
	}

	public PinDialogBuilder( final Context context ) {
		super(context);
	}

	@NonNull
	public PinDialogBuilder setOnPinChangedListener( final QLVPINInput.OnPINChangedListener listener ) {
		mChangedListener = listener;
		return this;
	}

	@Override
	@NonNull
	public PinDialogBuilder setPositiveButton( final CharSequence text, final DialogInterface.OnClickListener listener ) {
		return super.setPositiveButton(text, listener);
	}

	@Override
	@NonNull
	public PinDialogBuilder setNegativeButton( final CharSequence text, final DialogInterface.OnClickListener listener ) {
		return super.setNegativeButton(text, listener);
	}

	@Override
	@NonNull
	public PinDialogBuilder setNeutralButton( final CharSequence text, final DialogInterface.OnClickListener listener ) {
		return super.setNeutralButton(text, listener);
	}

	@Override
	@NonNull
	public PinDialogBuilder setPositiveButton( int textId, DialogInterface.OnClickListener listener ) {
		return super.setPositiveButton(textId, listener);
	}

	@Override
	@NonNull
	public PinDialogBuilder setNegativeButton( int textId, DialogInterface.OnClickListener listener ) {
		return super.setNegativeButton(textId, listener);
	}

	@Override
	@NonNull
	public PinDialogBuilder setNeutralButton( int textId, DialogInterface.OnClickListener listener ) {
		return super.setNeutralButton(textId, listener);
	}

	@Override
	public View createContentView() {
		// dialog_pin must contain views with ids pin and positive_button, which onShow casts
		// without null checks; dialog_pin_button_list is optional.
		return LayoutInflater.from(getContext()).inflate(R.layout.dialog_pin, null);
	}

	@NonNull
	public PinDialogBuilder setAdapter( final ArrayAdapter<String> adapter, final DialogInterface.OnClickListener listener ) {
		mAdapter = adapter;
		mListener = listener;
		return this;
	}

	@Override
	public AlertDialog create() {
		final AlertDialog dialog = super.create();
		dialog.setCancelable(false);

		// A new show listener is added on every create call, and it runs each time the dialog is
		// shown.
		addOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow( final DialogInterface di ) {

				final Button positiveButton = (Button) dialog.findViewById(R.id.positive_button);

				final QLVPINInput pinView = (QLVPINInput) dialog.findViewById(R.id.pin);
				pinView.setOnPINChangedListener(new QLVPINInput.OnPINChangedListener() {

					@Override
					public void onPINChanged( final CharSequence pin, final boolean fullCode ) {

						if ( mChangedListener != null ) {
							mChangedListener.onPINChanged(pin, fullCode);
						}

						// Stored before the toggles and the auto-click below, so scroll updates
						// fired by those clicks already see the new state.
						mPinCompleted = fullCode;

						// Both the framework positive button and the layout's own positive_button
						// are toggled, plus the list row that is currently child 0.
						Enabler.toggleView(dialog.getButton(DialogInterface.BUTTON_POSITIVE), fullCode);
						Enabler.toggleView(positiveButton, fullCode);
						setListButtonEnabled(0, fullCode);
						pinView.showSoftInput();

						// Auto-submit. With a button list, the first visible row is clicked, and
						// only if it exists. Without a list, the layout's positive button is
						// clicked.
						if ( mPinCompleted ) {

							if ( mButtonList != null ) {

								if ( mButtonList.getChildAt(0) != null ) {
									mButtonList.performItemClick(mButtonList.getChildAt(0), 0, 0L);
								}
							}
							else {
								positiveButton.callOnClick();
							}
						}
					}

				});

				pinView.setOnDoneClickListener(new QLVPINInput.OnDoneClickListener() {

					@Override
					public void onDoneClick( QLVPINInput input, CharSequence pin, boolean fullCode ) {

						// The done key does nothing for a partial PIN. For a full PIN it clicks
						// the positive button and also the first list row when there is one.
						if ( fullCode ) {

							if ( mChangedListener != null ) {
								mChangedListener.onPINChanged(pin, fullCode);
							}

							pinView.hideSoftInput();
							positiveButton.performClick();

							if ( mButtonList != null && mButtonList.getChildAt(0) != null ) {
								mButtonList.performItemClick(mButtonList.getChildAt(0), 0, 0L);
							}
						}
					}
				});

				pinView.showSoftInput();

				// The confirm button starts disabled because no PIN has been typed yet.
				setButtonEnabled(DialogInterface.BUTTON_POSITIVE, false);

				// The list appears only when setAdapter supplied both parts; otherwise it keeps
				// its layout visibility and mButtonList stays null.
				if ( mAdapter != null && mListener != null ) {

					mButtonList = (ListView) dialog.findViewById(R.id.dialog_pin_button_list);

					if ( mButtonList != null ) {
						mButtonList.setVisibility(View.VISIBLE);
						mButtonList.setAdapter(mAdapter);

						mButtonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick( final AdapterView<?> parent, final View view, final int position, final long id ) {
								// Disabled rows ignore clicks, so row 0 cannot confirm until the
								// PIN is complete, even when clicked programmatically.
								if ( view.isEnabled() ) {
									mListener.onClick(dialog, position);
								}

							}
						});

						// ListView recycles row views while scrolling, so child 0 may be a
						// different row. Row states are re-applied on every scroll.
						mButtonList.setOnScrollListener(new AbsListView.OnScrollListener() {

							@Override
							public void onScrollStateChanged( AbsListView view, int scrollState ) {

							}

							@Override
							public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
								for ( int i = 0; i < view.getChildCount(); i++ ) {
									// Only adapter position 0 depends on the PIN; every other row
									// is enabled. Example: with firstVisibleItem 2, child 0 is
									// position 2 and is enabled; with firstVisibleItem 0, child 0
									// follows mPinCompleted.
									setListButtonEnabled(i, firstVisibleItem + i != 0 || mPinCompleted);
								}
							}
						});
					}
				}
			}
		});
		return dialog;
	}

	@Override
	public AlertDialog show() {
		// The dialog is created even when it cannot be shown, and it is returned either way.
		final AlertDialog dialog = create();
		final Context context = getContext();

		if ( context == null ) {
			return dialog;
		}

		final Activity activity = getBaseActivity(context);

		/*
		 * Cannot show dialog for destroyed activity
		 */
		if ( activity != null && !activity.isFinishing() && !activity.isDestroyed() ) {
			dialog.show();
		}

		return dialog;
	}

	/**
	 * Gets the {@link Activity} from a {@link Context} - recursively if necessary.
	 * 
	 * @param context
	 *            the context
	 * @return the activity, or null if none found
	 */
	public Activity getBaseActivity( final Context context ) {
		// Unwraps ContextWrapper layers one at a time until it reaches an Activity. It returns
		// null for a null context or a non-wrapper context.
		if ( context == null ) {
			return null;
		}
		else if ( context instanceof Activity ) {
			return (Activity) context;
		}
		else if ( context instanceof ContextWrapper ) {
			return getBaseActivity(((ContextWrapper) context).getBaseContext());
		}
		else {
			return null;
		}
	}

	public void setPinInputEnabled( final boolean enabled ) {
		mPinInputEnabled = enabled;
	}

	/**
	 * index is a child index among the visible rows, not an adapter position. Each row view must
	 * be a ui.common.Button for the cast to work.
	 */
	private void setListButtonEnabled( final int index, final boolean positiveButtonEnabled ) {
		if ( mButtonList != null && mPinInputEnabled ) {
			com.misadex.vision.ui.common.Button item = (com.misadex.vision.ui.common.Button) mButtonList.getChildAt(index);
			if (item != null){
				if ( positiveButtonEnabled ) {
					Enabler.enableView(item);
				}
				else {
					Enabler.disableView(item);
				}
			} 
		}
	}

}
