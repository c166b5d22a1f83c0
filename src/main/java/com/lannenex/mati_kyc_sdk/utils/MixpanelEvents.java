/*
 * Holds the event name strings as constants, grouped by flow step. Each value is its constant's
 * name in lower case.
 */
package com.lannenex.mati_kyc_sdk.utils;

public class MixpanelEvents {
    /**
     * Shares the mati_ prefix with the two finish events; the other seven values use sdk_.
     */
    public static final String MATI_VERIFICATION_START = "mati_verification_start";

    // Document events
    public static final String SDK_DOCUMENT_START = "sdk_document_start";
    public static final String SDK_UPLOADING_START = "sdk_uploading_start";
    public static final String SDK_DOCUMENT_UPLOADED = "sdk_document_uploaded";

    // Liveness events
    public static final String SDK_LIVENESS_START = "sdk_liveness_start";
    /**
     * Pairs with SDK_UPLOADING_START in the document group, whose value lacks the word "document".
     */
    public static final String SDK_LIVENESS_UPLOAD_START = "sdk_liveness_upload_start";
    public static final String SDK_LIVENESS_UPLOADED = "sdk_liveness_uploaded";

    // Input upload error events
    public static final String SDK_INPUT_UPLOAD_ERROR = "sdk_input_upload_error";

    // Finish verification events
    public static final String MATI_VERIFICATION_FINISHED = "mati_verification_finished";
    public static final String MATI_CANCEL_CONFIRM = "mati_cancel_confirm";

    // Permission denied error
    public static final String SDK_CAMERA_DENIED = "sdk_camera_denied";
}
