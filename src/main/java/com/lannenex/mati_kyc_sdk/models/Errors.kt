/*
 * Maps error kinds to dotted string codes, grouped by input, document photo, selfie photo, selfie
 * video and system errors.
 */
package com.lannenex.mati_kyc_sdk.models

/**
 * Each constant carries its code in value, for example SELFIE_PHOTO_NO_FACE has
 * "selfiePhoto.noFace", so a code string can be matched to a constant by comparing values.
 */
internal enum class Errors(val value: String) {
    INPUT_NOT_FOUND("input.not.found"),
    INPUT_LOCKED("input.locked"),
    MEDIA_NOT_FOUND("media.not.found"),
    VALIDATION_ERROR("validation.error"),

    DOCUMENT_PHOTO_BAD_TEXT("documentPhoto.badText"),
    DOCUMENT_PHOTO_BLURRY_TEXT("documentPhoto.blurryText"),
    DOCUMENT_PHOTO_SMALL_IMAGE_SIZE("documentPhoto.smallImageSize"),
    DOCUMENT_PHOTO_UNEXPECTED_DATA("documentPhoto.unexpectedData"),

    SELFIE_PHOTO_MULTIPLE_FACES("selfiePhoto.multipleFaces"),
    SELFIE_PHOTO_NO_FACE("selfiePhoto.noFace"),

    SELFIE_VIDEO_CONVERSION_FAILED("selfieVideo.conversionFailed"),
    SELFIE_VIDEO_MULTIPLE_FACES("selfieVideo.multipleFaces"),
    SELFIE_VIDEO_NO_FACE("selfieVideo.noFace"),

    SYSTEM_INTERNAL_ERROR("system.internalError")
}
