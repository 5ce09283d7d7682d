/*
 * Makes sure the current device is registered with the backend and reports the outcome through a
 * RegistrationListener. register stores the listener and sends a check request. Success reports
 * the device as registered, a NetworkError reports a failure, and any other error is treated as an
 * unknown device and leads to a prompt asking the user to register it. Confirming sends a register
 * request whose success or failure goes to the same listener. A blocked flag stops a new check
 * from starting while the previous flow has not finished.
 */
package com.misadex.vision.ui.player;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import ch.brironex.tv.data.authentication.model.Device;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Preconditions;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.DeviceRequest;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.ErrorListener;

public class DeviceRegistrator {

    private final Context mContext;
    /**
     * Each register call replaces this listener, so any pending callbacks reach the most recent
     * caller.
     */
    private RegistrationListener mListener;

    private static final String TAG = "DeviceRegistrator";
    /**
     * True from the start of a check until the flow reports a result or the registration request
     * is queued.
     */
    private boolean mBlocked;

    public DeviceRegistrator(Context context) {
        mContext = context;
    }

    /**
     * Locks the same monitor as checkRegistration. Java locks are reentrant, so calling it from
     * checkRegistration while holding the lock does not deadlock.
     */
    private synchronized void setBlocked(boolean blocked) {
        mBlocked = blocked;
    }

    public void register(RegistrationListener listener) {
        this.mListener = listener;
        // Throws NullPointerException for a null listener.
        Preconditions.checkNotNull(listener);

        Log.d(TAG, "try to register Device: " + AuthManager.getDevice());

        checkRegistration();
    }

    private synchronized void checkRegistration() {
        // A register call that arrives while blocked sends no request. Because it has already
        // replaced mListener, it receives the result of the check that is still pending.
        if (mBlocked) {

            return;
        }
        setBlocked(true);

        Traxis.add(new DeviceRequest.CheckRequest(AuthManager.getInstance().getProfileContext(),
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        Log.i(TAG, "Device already registered: " + AuthManager.getDevice());
                        mListener.onDeviceRegistered();
                        setBlocked(false);
                    }
                }, new ErrorListener(mContext) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure says nothing about registration, so the base error
                        // handling runs and failure is reported, with no prompt.
                        if (error instanceof NetworkError) {
                            super.onErrorResponse(error);
                            mListener.onDeviceRegistrationError();
                            setBlocked(false);
                        } else {
                            Log.d(TAG, "new Device found: " + AuthManager.getDevice());
                            // Any other error, for example the server rejecting the check, is
                            // taken to mean an unregistered device. The flag stays set while the
                            // prompt is open.
                            registerNewDevice();
                        }
                    }
                }
        ), TAG);

    }

    private void registerNewDevice() {
        new AlertDialogBuilder<>(mContext)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining registration reports an error and unblocks, so a later
                        // register call can check again.
                        mListener.onDeviceRegistrationError();
                        dialog.dismiss();
                        setBlocked(false);
                    }
                }).setPositiveButton(R.string.prompt_register_device_register, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        registerDevice();
                        dialog.dismiss();
                        // The flag is cleared as soon as the request is queued, before its
                        // response arrives.
                        setBlocked(false);
                    }
                }).setTitle(R.string.prompt_register_device_title)
                .setMessage(R.string.prompt_register_device)
                .show();
    }

    private void registerDevice() {
        // Created before the request so that the error callback can attach its click handler to
        // the same instance.
        final ErrorListener errorListener = new ErrorListener(mContext);

        Traxis.add(new DeviceRequest.RegisterRequest(AuthManager.getInstance().getProfileContext(),
                new Response.Listener<Device>() {

                    @Override
                    public void onResponse(Device device) {
                        mListener.onDeviceRegistered();
                        setBlocked(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "registration failed: " + error, error);
                // The click handler reports the failure and unblocks. Because of that, the failure
                // is reported only from a click on this ErrorListener, not directly in this
                // callback.
                errorListener.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mListener.onDeviceRegistrationError();
                        setBlocked(false);
                    }
                });

                errorListener.onErrorResponse(error);
            }
        }), TAG);
    }

    public interface RegistrationListener {
        void onDeviceRegistered();
        void onDeviceRegistrationError();
    }
}
