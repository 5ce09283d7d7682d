package com.norvavo.android.report;

/**
 * Kinds of attachment a problem report can take.
 */
public enum AttachmentType {
    SCREENSHOT,
    GALLERY,
    CAMERA,
    VIDEO
}
