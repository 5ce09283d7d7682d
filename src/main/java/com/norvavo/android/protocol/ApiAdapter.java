/*
 * Turns each API call into a JSON request body, sends it through the injected NetworkInterface,
 * and parses the returned JSONObject into a typed response where one exists. Every JSON call goes
 * through the four-argument doRequestWithLogs, which serializes the Request, logs it, sends it,
 * and logs the reply; on an IOException it logs the error and wraps it in an ApiException. Logging
 * is gated by the shared static LOG_API flag, which is off by default. File uploads take a
 * separate route through Network, and use the two-step v2 flow (a metadata request, then the
 * upload) when the bootstrap configuration enables it.
 */
package com.norvavo.android.protocol;

import android.util.Log;

import com.norvavo.android.db.ImageAttachment;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.messages.MessagesRequest;
import com.norvavo.android.protocol.attachment.AttachmentRequest;
import com.norvavo.android.protocol.attachment.AttachmentResponse;
import com.norvavo.android.protocol.identify.IdentifyRequest;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.protocol.login.LoginRequest;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.util.FileUploadRequest;
import com.norvavo.android.util.Network;

import java.io.IOException;

import org.json.JSONObject;

public class ApiAdapter implements ApiInterface {
    /**
     * Static, so one setting covers all instances; when it is false, logRequest, logResponse and
     * logError return at once and nothing is written.
     */
    static boolean LOG_API = false;
    NetworkInterface networkInterface;
    /**
     * Used only by uploadFile; every JSON request goes through networkInterface instead.
     */
    Network network;

    public ApiAdapter(NetworkInterface networkInterface) {
        this.network = new Network();
        this.networkInterface = networkInterface;
    }

    @Override
    public IdentifyResponse identify(IdentifyRequest request) throws ApiException {
        JSONObject response = this.doRequestWithLogs("device/identify", request);
        return IdentifyResponse.fromJson(response);
    }

    @Override
    public LoginResponse login(LoginRequest request, String basicAuthUsername, String basicAuthPassword) throws ApiException {
        // Only login passes basic-auth credentials; every other call sends null for both through
        // the two-argument overload.
        JSONObject response = this.doRequestWithLogs("device/login", request, basicAuthUsername, basicAuthPassword);
        return LoginResponse.fromJson(response);
    }

    @Override
    public JSONObject messages(String sync_marker) throws ApiException {
        return this.doRequestWithLogs("device/messages", new MessagesRequest(sync_marker));
    }

    @Override
    public void uploadFile(ImageAttachment attachment, FileUploadRequest.FileUploadProgressCallback callback) throws ApiException {
        // The default for this flag is DEFAULT_API_V2_UPLOAD (false), so the single-step upload is
        // used unless the server's configuration sets api_v2_uploads.
        if (DaggerInjector.get().getBootstrapConfiguration().isApiV2Upload()) {
            // Metadata must be created first because uploadFilesV2 needs the AttachmentResponse;
            // if this request throws, no upload is attempted.
            AttachmentResponse response = createAttachmentMetadata(attachment);
            network.uploadFilesV2(response, attachment, callback);
        } else {
            network.uploadFile(attachment,callback);
        }
    }

    @Override
    public AttachmentResponse createAttachmentMetadata(ImageAttachment attachment) throws ApiException {
        JSONObject response = doRequestWithLogs("api/v2/attachments/upload/", new AttachmentRequest(attachment));
        return AttachmentResponse.fromJson(response);
    }

    public JSONObject doRequestWithLogs(String target, Request request) throws ApiException {
        return doRequestWithLogs(target, request, null, null);
    }

    /**
     * Package-private so that login can pass credentials while public callers use the two-argument
     * overload.
     */
    JSONObject doRequestWithLogs(String target, Request request, String basicAuthUsername, String basicAuthPassword) throws ApiException {
        try {
            String requestText = request.toJson();
            logRequest(target, requestText);
            JSONObject response = networkInterface.sendRequest(target, requestText, basicAuthUsername, basicAuthPassword);
            // String.valueOf lets a null response be logged as "null" instead of throwing.
            logResponse(target, String.valueOf(response));
            return response;
        } catch (IOException e) {
            // Only IOException is caught here; it is logged and then becomes the cause of the new
            // ApiException, so callers still see the original error.
            logError(target, e);
            throw new ApiException(e);
        }
    }

    void logRequest(String target, String body) {
        if (!LOG_API) {
            return;
        }
        LibLog.i(API, "Request to: " + target);
        LibLog.i(API, "With body:");
        LibLog.i(API, body);
    }

    void logResponse(String target, String response) {
        if (!LOG_API) {
            return;
        }
        LibLog.i(API, "Return from: " + target);
        LibLog.i(API, "With response:");
        LibLog.i(API, response);
    }

    void logError(String target, Exception e) {
        if (!LOG_API) {
            return;
        }
        LibLog.i(API, "Exception from: " + target);
        LibLog.i(API, Log.getStackTraceString(e));
    }
}
