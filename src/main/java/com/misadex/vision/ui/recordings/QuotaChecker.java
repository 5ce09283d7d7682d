/*
 * Checks the customer's network recording quota before a recording is planned: checkRemainingSpace
 * fetches the quota asynchronously, converts the recording length to whole minutes and either
 * calls the listener directly or shows a blocking or warning dialog. The warning dialog lets the
 * user plan anyway, which also calls the listener, or open the recordings screen; the blocking
 * dialog offers only the recordings screen or cancel. Request failures and an empty response are
 * shown through an ErrorListener built from the same context.
 */
package com.misadex.vision.ui.recordings;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import ch.brironex.tv.data.traxis.model.Quota;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Preconditions;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.CustomerRequest;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.ErrorListener;

/**
 * Helper which checks whether the space requirements can or must be satisfied before planing the recording
 */
public final class QuotaChecker {

    private static final String TAG = "QuotaChecker";
    /**
     * Used both to build dialogs and to start the recordings screen, so it must be able to show
     * dialogs and start activities.
     */
    private final Context mContext;

    /**
     * Interface for notifying the user about the possibility to create the recording
     */
    public interface QuotaCheckListener {
        /**
         * Called only when the recording may go ahead, either straight after the quota check or
         * when the user confirms the low-space warning.
         */
        public void onCreateRecording();
    }

    public QuotaChecker(Context context) {
        mContext = context;
    }

    /**
     * Same check without a parent dialog to dismiss.
     */
    public void checkRemainingSpace(final int recordingDuration, final int recordingType, final QuotaCheckListener listener) {
        checkRemainingSpace(recordingDuration, recordingType, listener, null);
    }

    /**
     * Checks the remaining NPVR disk space of the currently logged in customer
     * User will be shown a dialog for corresponding action in case of exceeded or approaching limit
     * @param recordingDuration estimated duration of the pending recording in seconds
     * @param recordingType type of recording as in the Recording class
     * @param listener instance which will receive information about user's confirmation
     * @param parentDialogHandle instance of a dialog which launched the check or null
     */
    public void checkRemainingSpace(final int recordingDuration, final int recordingType, final QuotaCheckListener listener,
                                    final DialogFragment parentDialogHandle) {
        // The listener is required up front because every successful path may call it; null throws
        // before any request is sent.
        Preconditions.checkNotNull(listener);

        final ErrorListener mErrorListener = new ErrorListener(mContext);

        Traxis.add(CustomerRequest.getNpvrQuota(AuthManager.getInstance().getProfileContext(), new Response.Listener<Quota>() {
            @Override
            public void onResponse(Quota response) {
                if (response == null) {
                    // A null quota is reported like a network error and the listener is not
                    // called.
                    mErrorListener.onErrorResponse(new VolleyError("Response doesn't contain information about customer quota"));
                    return;
                }
                // Example: 3601 seconds gives ceil(60.0167) = 61 minutes, so a partial minute
                // always counts as a full one.
                int lengthInMinutes = (int) Math.ceil(recordingDuration / 60.0);
                // Example: remaining 30 of a total of 120 gives 25; with a total of zero the float
                // division yields infinity or NaN, which Math.round turns into Integer.MAX_VALUE
                // or 0.
                int remainingPercentageSpace = Math.round(response.getRemaining() * 100f / (float) response.getTotalQuota());
                // An exceeded quota blocks every recording type, while a low-quota warning is only
                // shown for type 1; other types go straight to the listener.
                if (response.isExceeded(lengthInMinutes)) {
                    // quota exceeded
                    showRecordingNotPossibleDialog(remainingPercentageSpace, recordingType);
                } else if (response.isLow(lengthInMinutes) && recordingType == 1) {
                    Log.d(TAG, String.format("low quota - quota: %d/%d, quota needed: %d", response.getRemaining(), response.getTotalQuota(), lengthInMinutes));
                    // The parent dialog is closed only before the warning dialog; in the exceeded
                    // and plain success cases it stays open.
                    if (parentDialogHandle != null)
                        parentDialogHandle.dismiss();
                    showSpaceLimitAheadDialog(remainingPercentageSpace, listener);
                } else {
                    listener.onCreateRecording();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "failed to get customer NPVR quota: " + error, error);
                mErrorListener.onErrorResponse(error);
            }
        }), null);
    }

    /**
     * The positive button calls the listener before dismissing, so the recording is planned even
     * though space is low; cancel does nothing else.
     */
    private void showSpaceLimitAheadDialog(final int remainingSpace, final QuotaCheckListener listener) {
        AlertDialogBuilder recordingLimitDialogBuilder = new AlertDialogBuilder(mContext);
        recordingLimitDialogBuilder.setTitle(mContext.getString(R.string.recording_space_limit_ahead_dialog_title, 80));
        recordingLimitDialogBuilder.setMessage(mContext.getString(R.string.recording_space_limit_ahead_dialog, remainingSpace));
        recordingLimitDialogBuilder.setPositiveButton(R.string.action_plan_recording_anyway, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCreateRecording();
                dialog.dismiss();
            }
        });
        recordingLimitDialogBuilder.setNeutralButton(R.string.action_open_recordings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showRecordingsActivity();
            }
        });
        recordingLimitDialogBuilder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        recordingLimitDialogBuilder.create().show();
    }

    /**
     * Type 2 recordings get a series-specific title and a message without the remaining
     * percentage; all other types show the percentage.
     */
    private void showRecordingNotPossibleDialog(final int remainingSpace, final int recordingType) {
        AlertDialogBuilder recordingNotPossibleDialogBuilder = new AlertDialogBuilder(mContext);
        recordingNotPossibleDialogBuilder.setTitle(recordingType == 2 ? R.string.recording_not_possible_dialog_title_series : R.string.recording_not_possible_dialog_title);
        recordingNotPossibleDialogBuilder.setMessage(recordingType == 2 ? mContext.getString(R.string.recording_not_possible_dialog_series) : mContext.getString(R.string.recording_not_possible_dialog, remainingSpace));
        recordingNotPossibleDialogBuilder.setNeutralButton(R.string.action_open_recordings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showRecordingsActivity();
            }
        });
        recordingNotPossibleDialogBuilder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        recordingNotPossibleDialogBuilder.create().show();
    }

    private void showRecordingsActivity() {
        mContext.startActivity(MainActivity.createIntentForMenuPoint(R.id.menu_recordings));
    }
}
