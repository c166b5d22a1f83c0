/*
 * Maps media verification error codes to the icon, title and subtitle resources an error screen
 * shows, with byId turning a code string into an entry and falling back to OTHER. Entries are
 * grouped as generic input errors, document photo checks, selfie photo and video errors, voice
 * liveness errors and system errors. Several codes share the same resources, so they look alike to
 * the user.
 */
package com.lannenex.mati_kyc_sdk.models

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import com.lannenex.mati_kyc_sdk.R

enum class MediaVerificationError(
        val id: String,
        @DrawableRes val iconId: Int,
        @StringRes val title: Int,
        @StringRes val subtitle: Int
) {
    /**
     * These input-level codes all reuse the generic something-went-wrong title with the
     * check-your-internet subtitle, the same as OTHER.
     */
    INPUT_NOT_FOUND("input.not.found", R.drawable.ic_error_other,
            R.string.label_something_went_wrong, R.string.label_check_your_internet),
    INPUT_LOCKED("input.locked", R.drawable.ic_error_other,
            R.string.label_something_went_wrong, R.string.label_check_your_internet),
    MEDIA_NOT_FOUND("media.not.found", R.drawable.ic_error_other,
            R.string.label_something_went_wrong, R.string.label_check_your_internet),
    VALIDATION_ERROR("validation.error", R.drawable.ic_error_other,
            R.string.label_something_went_wrong, R.string.label_check_your_internet),

    /**
     * Its id is the plain string "413" rather than a dotted key, so byId only matches when the
     * caller passes exactly that string.
     */
    DOCUMENT_LARGE_IMAGE("413", R.drawable.ic_large_file_error,
            R.string.label_large_image_error, R.string.label_select_image_smaller_then),
    DOCUMENT_COUNTRY_MISMATCH("documentPhoto.countryMismatch", R.drawable.ic_error_country_mismatch,
            R.string.label_country_mismatch_error_title, R.string.label_country_mismatch_error_description),
    DOCUMENT_NO_FACE("documentPhoto.noFace", R.drawable.ic_noface_doc_error,
            R.string.label_doc_face_not_detected, R.string.label_make_sure_face_is_visible),
    DOCUMENT_BLURRY_TEXT("documentPhoto.blurryText", R.drawable.ic_notext_doc_error,
            R.string.label_doc_text_not_detected, R.string.label_make_sure_picture_is_clear),
    DOCUMENT_BAD_TEXT("documentPhoto.badText", R.drawable.ic_notext_doc_error,
            R.string.label_doc_text_not_detected, R.string.label_make_sure_picture_is_clear),
    DOCUMENT_SMALL_IMAGE_SIZE("documentPhoto.smallImageSize", R.drawable.ic_large_file_error,
            R.string.label_select_image_larger_then, R.string.empty),
    /**
     * The constant's name differs from its id; byId matches on the id "documentPhoto.noDocument"
     * only.
     */
    DOCUMENT_UNREADABLE_DATA("documentPhoto.noDocument", R.drawable.ic_nofaceindocerrorimage,
            R.string.label_nodocument_error_title, R.string.label_nodocument_error_description),
    /**
     * Identical and similar image codes share one icon, title and description, so the screen shows
     * the same error for both.
     */
    DOCUMENT_IDENTICAL_IMAGES("documentPhoto.identicalImages", R.drawable.ic_similar_doc_error,
            R.string.baseErrorScreenfileMatchErrortitle, R.string.baseErrorScreenfileMatchErrordescription),
    DOCUMENT_SIMILAR_IMAGES("documentPhoto.similarImages", R.drawable.ic_similar_doc_error,
            R.string.baseErrorScreenfileMatchErrortitle, R.string.baseErrorScreenfileMatchErrordescription),
    /**
     * Screen photos and grayscale images both get the physical-document error text.
     */
    DOCUMENT_SCREEN_PHOTO("documentPhoto.screenPhoto", R.drawable.ic_physical_doc_error,
            R.string.label_physical_error_title, R.string.label_physical_error_description),
    DOCUMENT_GRAYSCALE("documentPhoto.grayscaleImage", R.drawable.ic_physical_doc_error,
            R.string.label_physical_error_title, R.string.label_physical_error_description),

    SELFIE_PHOTO_MULTIPLE_FACES("selfiePhoto.multipleFaces", R.drawable.ic_error_other,
            R.string.label_something_went_wrong, R.string.label_check_your_internet),
    SELFIE_PHOTO_NO_FACE("selfiePhoto.noFace", R.drawable.ic_noface_selfie_error,
            R.string.label_biometric_face_not_detected, R.string.label_noface_descr_document_error),

    SELFIE_VIDEO_CONVERSION_FAILED("selfieVideo.conversionFailed", R.drawable.ic_error_other,
            R.string.label_something_went_wrong, R.string.label_check_your_internet),
    SELFIE_VIDEO_MULTIPLE_FACES("selfieVideo.multipleFaces", R.drawable.ic_error_other,
            R.string.label_something_went_wrong, R.string.label_check_your_internet),
    SELFIE_VIDEO_NO_FACE("selfieVideo.noFace", R.drawable.ic_noface_selfie_error,
            R.string.label_biometric_face_not_detected, R.string.label_noface_descr_document_error),

    /**
     * Unlike the dotted codes, this id is a single camel-case word; matching stays case-sensitive.
     */
    VOICELIVENESS_TIMEOUT("VoiceLivenessTimeout", R.drawable.ic_timeout_error,
            R.string.label_error_vl_timeout, R.string.empty),
    VOICELIVENESS_NOFACE("voiceVideo.noFace", R.drawable.ic_noface_vl_error,
            R.string.label_error_vl_noface, R.string.label_error_vl_noface_description),

    SYSTEM_INTERNAL_ERROR("system.internalError", R.drawable.ic_error_other,
            R.string.label_something_went_wrong, R.string.label_check_your_internet),
    /**
     * Fallback that byId returns for null or unmatched ids; its own id "other" also matches
     * directly.
     */
    OTHER("other", R.drawable.ic_error_other,
            R.string.label_something_went_wrong, R.string.label_check_your_internet),;

    companion object {

        fun byId(id: String?): MediaVerificationError {
            // Example: "selfiePhoto.noFace" gives SELFIE_PHOTO_NO_FACE, while null skips the
            // search and "SelfiePhoto.noFace" finds nothing; both of those end as OTHER through
            // the elvis, so the result is never null.
            return id?.let {
                values().firstOrNull { it.id == id }
            } ?: OTHER
        }

    }

}
