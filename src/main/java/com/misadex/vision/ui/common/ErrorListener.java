/*
 * Turns request failures into feedback for the user. Volley errors, authorization errors and
 * server failures all reach onErrorResponse. There, an auth error raised by the user is forwarded
 * to the click listener, and any other error gets a message and goes to showAlert. showAlert
 * closes the progress dialog, if one was given. It then shows an offline dialog fragment for
 * network errors, or builds an alert whose title and message depend on the error subtype, its type
 * code or the HTTP status. The shared click listener, which by default only dismisses, runs when
 * the alert's OK button is tapped.
 */
package com.misadex.vision.ui.common;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;

import ch.brironex.tv.domain.exception.Failure;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthError;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.requests.SSOError;
import com.misadex.vision.traxis.requests.TraxisError;

/**
 * Common error handling
 */
public class ErrorListener implements Response.ErrorListener, Authorizer.ErrorListener {
    /**
     * Default click action: closes the dialog if there is one. onErrorResponse calls listeners
     * with a null dialog, which this check allows.
     */
    private static final DialogInterface.OnClickListener DISMISS_DIALOG_LISTENER
        = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

    private final Context mContext;
    /**
     * Optional progress dialog that is closed before any alert appears. It is null for the
     * non-deprecated constructors.
     */
    private final DialogInterface mProgress;

    /**
     * Runs when OK is tapped in the built alerts, and is called directly with a null dialog for
     * auth errors the user caused. If it is set to null, neither call happens.
     */
    private DialogInterface.OnClickListener mOnClickListener = DISMISS_DIALOG_LISTENER;

    /**
     * Server failures are wrapped into a Volley error through SSOError and then handled exactly
     * like a Volley error response.
     */
    public void handleFailure(Failure failure) {
        if(failure instanceof Failure.ServerError) {
            Failure.ServerError serverError = (Failure.ServerError)failure;
            VolleyError mappedVolleyError = SSOError.wrapRetrofitServerError(serverError);
            onErrorResponse(mappedVolleyError);
        } else if(failure instanceof Failure.NetworkConnection) {
            Failure.NetworkConnection networkConnection = (Failure.NetworkConnection)failure;
        } else if(failure instanceof Failure.FeatureFailure) {
        }

    }

    /**
     * @deprecated use {@link #ErrorListener(Context)} without progress dialog.
     */
    @Deprecated
    public ErrorListener(Context context, DialogInterface progress) {
        mContext = context;
        mProgress = progress;
    }

    public ErrorListener(Context context) {
        // The cast selects the DialogInterface overload, because a bare null would also match the
        // OnClickListener constructor.
        this(context, (DialogInterface) null);
    }

    public ErrorListener(Context context, DialogInterface.OnClickListener onClickListener) {
        // Builds through the context-only constructor, then replaces the default dismiss listener.
        this(context);
        setOnClickListener(onClickListener);
    }

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Starts from the exception's own message. Traxis and SSO errors replace it with a
        // localized message taken from the context.
        String errorMessage = error.getMessage();

        // An auth error flagged byUser shows no alert. Instead the click listener is invoked as if
        // OK had been tapped, with a null dialog.
        if (error instanceof AuthError && ((AuthError) error).byUser) {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
            }
            return;
        } else if (error instanceof TraxisError) {
            errorMessage = ((TraxisError) error).getTraxisMessage(mContext);
        } else if (error instanceof SSOError) {
            errorMessage = ((SSOError) error).getSsoMessage(mContext);
        }

        showAlert(error, errorMessage);
    }

    @Override
    public void onAuthorizationError(VolleyError authError) {
        // Authorization errors take the same path as any other response error.
        onErrorResponse(authError);
    }

    protected void dismissProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
        }
    }

    protected void showAlert(VolleyError error) {
        showAlert(error, error.getMessage(), null);
    }

    protected void showAlert(VolleyError error, String message) {
        showAlert(error, message, null);
    }

    protected void showAlert(VolleyError error, String message,
        DialogInterface.OnClickListener tmpListener) {
        // The progress dialog is dismissed before the context check, so it closes even when no
        // alert can be shown.
        dismissProgress();

        if (mContext == null) {
            return;
        }

        if (error instanceof NetworkError) {

            // The offline fragment is shown only for an Activity context whose fragment manager
            // and activity are still alive and not finishing. For any other context a network
            // error shows nothing.
            if (mContext instanceof Activity) {
                Activity activity = (Activity) mContext;
                FragmentManager fragmentManager = activity.getFragmentManager();
                if (fragmentManager != null && !fragmentManager.isDestroyed() && !activity
                    .isDestroyed() && !activity.isFinishing()) {
                    OfflineDialogFragment
                        .newInstance()
                        .show(fragmentManager, "offline_dialog_fragment");
                }
            }

        } else {
            // A null message becomes "" before it is formatted into the error string resources.
            message = Strings.nullToEmpty(message);
            final DialogInterface.OnClickListener listener = tmpListener;
            AlertDialogBuilder ab = new AlertDialogBuilder<>(mContext)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOnClickListener != null) {
                            mOnClickListener.onClick(dialog, which);
                        }
                        dialog.dismiss();
                    }
                });

            // The first matching branch wins. For example, a TraxisError with code EQuotaExceeded
            // gets the recording dialog whatever its errorType. A 401 response gets the auth
            // dialog only if no SSO or Traxis branch matched first.
            if (error instanceof TimeoutError) {
                buildTimeoutErrorDialog(ab);
            } else if (error instanceof TraxisError &&
                ((TraxisError) error).getTraxisError().equals("EQuotaExceeded")) {
                showRecordingNotPossibleDialog(ab);
            } else if (error instanceof SSOError && ((SSOError) error).errorType == 1) {
                buildTooManyProfilesDialog(ab, listener);
            } else if (error instanceof SSOError) {
                buildAuthErrorDialog(ab, message, listener);
            } else if (error instanceof TraxisError &&
                ((TraxisError) error).errorType == 2) {
                buildOutOfHomeErrorDialog(ab);
            } else if (error instanceof TraxisError &&
                ((TraxisError) error).errorType == 3) {
                buildOutsidePlayableWindowErrorDialog(ab);
            } else if (error instanceof TraxisError &&
                ((TraxisError) error).errorType == 5) {
                buildMaxDevicesRchdErrorDialog(ab);
            } else if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                buildAuthErrorDialog(ab, message, listener);
            } else {
                buildGenericDialog(ab, message, listener);
            }

            // Shown only after the chosen builder method has filled in the title and message.
            ab.show();
        }
    }



    protected void buildNetworkErrorDialog(AlertDialogBuilder alertDialogBuilder) {
        alertDialogBuilder
            .setTitle(R.string.error_network_title)
            .setMessage(R.string.error_network);
    }

    protected void buildTimeoutErrorDialog(AlertDialogBuilder alertDialogBuilder) {
        alertDialogBuilder
            .setTitle(R.string.error_timeout_title)
            .setMessage(R.string.error_timeout);
    }

    /**
     * When a listener is given, a positive button labelled action_ok is set with that listener in
     * place of the one from showAlert.
     */
    protected void buildTooManyProfilesDialog(AlertDialogBuilder alertDialogBuilder, DialogInterface.OnClickListener tmpListener) {
        alertDialogBuilder
            .setTitle(R.string.error_auth_title)
            .setMessage(mContext.getString(R.string.wizard_too_many_profiles));

        if (tmpListener != null) {
            alertDialogBuilder.setPositiveButton(R.string.action_ok, tmpListener);
        }
    }

    /**
     * The resolved message is inserted as the argument of the error_auth format string.
     */
    protected void buildAuthErrorDialog(AlertDialogBuilder alertDialogBuilder, String message, DialogInterface.OnClickListener tmpListener) {
        alertDialogBuilder
            .setTitle(R.string.error_auth_title)
            .setMessage(mContext.getString(R.string.error_auth, message));

        if (tmpListener != null) {
            alertDialogBuilder.setPositiveButton(R.string.action_ok, tmpListener);
        }
    }

    public void showRecordingNotPossibleDialog(AlertDialogBuilder alertDialogBuilder) {
        alertDialogBuilder.setTitle(R.string.recording_not_possible_dialog_title);
        alertDialogBuilder.setMessage(mContext.getString(R.string.recording_not_possible_dialog_simplified));
        alertDialogBuilder.create();
    }

    protected void buildOutOfHomeErrorDialog(AlertDialogBuilder alertDialogBuilder) {
        alertDialogBuilder
            .setTitle(mContext.getString(R.string.error_out_of_home_dialog_title))
            .setMessage(mContext.getString(R.string.error_out_of_home));
    }

    protected void buildOutsidePlayableWindowErrorDialog(AlertDialogBuilder alertDialogBuilder) {
        alertDialogBuilder
            .setTitle(mContext.getString(R.string.error_information_dialog_title))
            .setMessage(mContext.getString(R.string.player_outside_playable_window));
    }


    protected void buildMaxDevicesRchdErrorDialog(AlertDialogBuilder alertDialogBuilder) {
        alertDialogBuilder
            .setTitle(mContext.getString(R.string.error_max_num_devices_rchd_title))
            .setMessage(mContext.getString(R.string.error_max_num_devices_rchd));
    }

    /**
     * Fallback for every error no earlier branch matched. The message is inserted into the
     * error_generic format string.
     */
    protected void buildGenericDialog(AlertDialogBuilder alertDialogBuilder, String message, DialogInterface.OnClickListener tmpListener) {
        alertDialogBuilder
            .setTitle(R.string.error_generic_title)
            .setMessage(mContext.getString(R.string.error_generic, message));

        if (tmpListener != null) {
            alertDialogBuilder.setPositiveButton(R.string.action_ok, tmpListener);
        }
    }
}
