/*
 * Groups two device requests under one holder class. RegisterRequest sends the create_cpe template
 * with the name of the device held by AuthManager, and on success it returns that same device
 * object rather than anything parsed from the reply. CheckRequest sends the get_cpe template and
 * succeeds with null. Its device id can be replaced through forDevice before the request is sent;
 * otherwise the superclass id is used.
 */
package com.misadex.vision.traxis.requests;

import android.util.Log;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Device;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;

import java.util.Map;

import org.json.JSONObject;

public class DeviceRequest {

    public static class RegisterRequest extends TraxisRequest<Device> {
        public RegisterRequest(AuthContext<Profile> authContext,
                Response.Listener<Device> listener, Response.ErrorListener errorListener) {
            super(R.raw.create_cpe, authContext, listener, errorListener);
            // The null check runs only after the superclass constructor, so a null context is
            // rejected with a NullPointerException after super has already received it.
            Preconditions.checkNotNull(authContext);
        }

        @Override
        protected Map<String, Object> getTemplateContext() {
            Map<String, Object> context = super.getTemplateContext();
            context.put("name", AuthManager.getDevice().name);
            return context;
        }

        @Override
        protected Response<Device> parseJSONResponse(NetworkResponse response, JSONObject jsonObject) {
            // The reply body is ignored; the returned and logged Device is whatever AuthManager
            // holds at parse time.
            Device device = AuthManager.getDevice();
            Log.i("TraxisRequest", "Registered new device (Device ID: " + device.id + ", Name: " + device.name + ")");
            return Response.success(device, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    public static class CheckRequest extends TraxisRequest<Void> {

        private String mDeviceId;

        public CheckRequest(AuthContext<Profile> authContext,
                Response.Listener<Void> listener, Response.ErrorListener errorListener) {
            super(R.raw.get_cpe, authContext, listener, errorListener);
            Preconditions.checkNotNull(authContext);
        }

        /**
         * Builds a check for a specific device by chaining construction with the instance
         * forDevice.
         */
        public static CheckRequest forDevice(String deviceId, AuthContext<Profile> authContext,
                Response.Listener<Void> listener, Response.ErrorListener errorListener) {
            return new CheckRequest(authContext, listener, errorListener).forDevice(deviceId);
        }

        public CheckRequest forDevice(String deviceId) {
            mDeviceId = deviceId;
            return this;
        }

        @Override
        protected String getDeviceId() {
            // A null or empty override falls back to the superclass id, so forDevice("") behaves
            // as if no override was set.
            return Strings.isNullOrEmpty(mDeviceId) ? super.getDeviceId() : mDeviceId;
        }

        @Override
        protected Response<Void> parseJSONResponse(NetworkResponse response, JSONObject jsonObject) {
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

}
