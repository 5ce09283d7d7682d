/*
 * Declares the client-side API operations, the log tag they share, and the checked ApiException
 * they throw. It also supplies NO_INTERNET_INTERFACE, whose every method fails at once with a
 * missing-permission message. ApiAdapter is the networked implementation.
 */
package com.norvavo.android.protocol;

import com.norvavo.android.db.ImageAttachment;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.attachment.AttachmentResponse;
import com.norvavo.android.protocol.identify.IdentifyRequest;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.protocol.login.LoginRequest;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.util.FileUploadRequest;

import java.io.IOException;

import org.json.JSONObject;

public interface ApiInterface {
    /**
     * Log tag shared by ApiAdapter and NO_INTERNET_INTERFACE for all API log lines.
     */
    String API = "APPLAUSE_API";

    IdentifyResponse identify(IdentifyRequest request) throws ApiException;

    LoginResponse login(LoginRequest request, String basicAuthUserName, String basicAuthPassword) throws ApiException;

    JSONObject messages(String sync_marker) throws ApiException;

    void uploadFile(ImageAttachment attachment, FileUploadRequest.FileUploadProgressCallback callback) throws ApiInterface.ApiException;

    AttachmentResponse createAttachmentMetadata(ImageAttachment attachment) throws ApiInterface.ApiException;

    /**
     * No method here touches the network. A missing INTERNET permission therefore reaches callers
     * through the same ApiException path as a failed request. Four of the five methods log their
     * target first; createAttachmentMetadata throws without logging.
     */
    ApiInterface NO_INTERNET_INTERFACE = new ApiInterface() {
        final static String NO_INTERNET_MESSAGE = "Missing android.permission.INTERNET permission";

        @Override
        public IdentifyResponse identify(IdentifyRequest request) throws ApiException {
            handleRequest("device/identify");
            throw new ApiException(NO_INTERNET_MESSAGE);
        }

        @Override
        public LoginResponse login(LoginRequest request, String basicAuthUserName, String basicAuthPassword) throws ApiException {
            handleRequest("device/login");
            throw new ApiException(NO_INTERNET_MESSAGE);
        }

        @Override
        public JSONObject messages(String sync_marker) throws ApiException {
            handleRequest("device/messages");
            throw new ApiException(NO_INTERNET_MESSAGE);
        }

        @Override
        public void uploadFile(ImageAttachment attachment, FileUploadRequest.FileUploadProgressCallback callback) throws ApiException {
            // Logs the v2 metadata target whichever upload route ApiAdapter would have taken.
            handleRequest("api/v2/attachments/upload/");
            throw new ApiException(NO_INTERNET_MESSAGE);
        }

        @Override
        public AttachmentResponse createAttachmentMetadata(ImageAttachment attachment) throws ApiException {
            throw new ApiException(NO_INTERNET_MESSAGE);
        }

        // Unlike ApiAdapter's logging, this ignores LOG_API and always writes.
        void handleRequest(String target) throws ApiException {
            LibLog.i(API, "Can't run target: " + target);
            LibLog.i(API, NO_INTERNET_MESSAGE);
        }
    };

    /**
     * Extending IOException lets API failures be handled as I/O failures; the Exception
     * constructor keeps the original error as the cause.
     */
    class ApiException extends IOException {
        public ApiException(Exception e) {
            super(e);
        }

        public ApiException(String message) {
            super(message);
        }
    }
}
