/*
 * Shared constants: relative request paths, a message post interval, a message size cap and an
 * anonymous email.
 */
package com.norvavo.android.variant;

public interface Constants {

    long MESSAGE_POST_INTERVAL = 60;

    String MESSAGES_TARGET = "device/messages";

    String ATTACHMENTS_TARGET = "api/v2/attachments/upload/";

    String LOGIN_TARGET = "device/login";

    String IDENTIFY_TARGET = "device/identify";

    /**
     * 800 * 1024 is 819200.
     */
    long MAX_MESSAGES_SIZE = 800 * 1024;

    String ANONYMOUS_EMAIL = "anonymous@sdk.example";
}
