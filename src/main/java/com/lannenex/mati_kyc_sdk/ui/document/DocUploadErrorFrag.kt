/*
 * Shows an error screen after a document or voice step fails: it picks an illustration, title and
 * subtitle from the error code it was created with, and sends the user back through the host
 * activity. newInstance stores an optional document type id, the error code and a side flag, and
 * onCreate reads them. onViewCreated first labels the screen with the document's name and side,
 * then lets setupErrorView overwrite those labels when an error code is present. Some codes log an
 * analytics event when shown, and a retry tap logs one of two events before calling
 * onRetakeIneSelected.
 */
package com.lannenex.mati_kyc_sdk.ui.document

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.models.DocumentType
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment

class DocUploadErrorFrag : KYCBaseFragment(R.layout.frag_doc_upload_error), DocumentInterface {
    /**
     * The NATIONAL_ID default is always replaced in onCreate by whatever DocumentType.fromId
     * returns, so the value can still be null and every use checks for that.
     */
    private var documentType: DocumentType? = DocumentType.NATIONAL_ID
    private var mErrorMessage: String? = null

    private var mIsFrontSide: Boolean = false


    /**
     * Cast from the host activity on each access; when it is null, the retry button does nothing
     * and logs no click event.
     */
    private val mOnActionListener: OnActionListener?
        get() = kycActivity as OnActionListener?

    override fun getDocumentType(): DocumentType? {
        return documentType
    }

    /**
     * Implemented by the host activity to restart capture after the user taps retry.
     */
    interface OnActionListener {
        fun onRetakeIneSelected()
    }


    override fun backPressAllowed(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When newInstance got a null type the key is absent, so getString yields null and fromId
        // receives null.
        documentType =
            requireArguments().getString(EXTRA_KEY_TYPE).let { DocumentType.fromId(it) }

        mErrorMessage = requireArguments().getString(EXTRA_KEY_ERROR_MESSAGE)
        mIsFrontSide = requireArguments().getBoolean(EXTRA_KEY_FRONT_SIDE)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val mainIV = view.findViewById<ImageView>(R.id.main_iv_doc_upload_error_frag)
        val innerSubtitleTV = view.findViewById<TextView>(R.id.inner_subtitle_tv_doc_upload_error_frag)
        val innerTitleTV = view.findViewById<TextView>(R.id.inner_title_tv_doc_upload_error_frag)
        val actionTV = view.findViewById<TextView>(R.id.action_primary)

        actionTV.text = requireContext().getString(R.string.label_try_again)


        actionTV.setOnClickListener {
            mOnActionListener?.let {
                trackClickButtonEvent()
                mOnActionListener!!.onRetakeIneSelected()
            }
        }
        setUpMainActionButton(actionTV)

        // These labels are a fallback, because a non-null error code makes setupErrorView replace
        // the title, subtitle and image. For a two-sided type, the subtitle carries the document
        // name and the title says which side; for a one-sided type, only the title is set and the
        // subtitle is left untouched.
        if (getDocumentType() != null) {
            if (getDocumentType()!!.bothSidesNeeded()) {
                innerSubtitleTV.text =
                    requireContext().getString(getDocumentType()!!.titleRes)
                innerTitleTV.text =
                    if (mIsFrontSide) requireContext().getString(R.string.label_front_side)
                    else requireContext().getString(R.string.label_back_side)
            } else {
                innerTitleTV.text =
                    requireContext().getString(getDocumentType()!!.titleRes)
            }
        }

        // With a null error code, the screen keeps the labels above and the layout's image. Any
        // non-null code, even an unknown one, goes through setupErrorView and so gets at least the
        // generic error view.
        mErrorMessage?.let {
            setupErrorView(innerTitleTV, innerSubtitleTV, mainIV)
        }
    }

    /**
     * Matches the code exactly, case-sensitively, against known codes. Each matched branch sets
     * all three views, may log an event, and returns early so the default below is skipped. An
     * unrecognised code such as "documentPhoto.foo" falls through the when and gets the generic
     * something-went-wrong screen that asks the user to check the connection.
     */
    private fun setupErrorView(
        titleText: TextView,
        subTitleText: TextView,
        image: ImageView
    ) {
        mErrorMessage?.let {
            when (it) {
                "413" -> {
                    // "413" is the code ConfirmDocReadableFragment sends when a photo exceeds 15
                    // whole megabytes; this branch logs no event.
                    titleText.text = requireContext().getString(R.string.label_large_image_error)
                    subTitleText.text =
                        requireContext().getString(R.string.label_select_image_smaller_then)
                    image.setImageResource(R.drawable.ic_large_file_error)
                    return
                }
                "documentPhoto.smallImageSize" -> {
                    // The subtitle is blanked, so only the minimum-size hint in the title shows.
                    image.setImageResource(R.drawable.ic_large_file_error)
                    titleText.text = requireContext().getString(R.string.label_select_image_larger_then)
                    subTitleText.text = ""
                    trackEvent("sdk_error_small_size_displayed")
                    return

                }
                "documentPhoto.badText","documentPhoto.blurryText" -> {
                    // Both text-quality codes share one screen and one event;
                    // trackClickButtonEvent singles out the same pair when the user retries.
                    trackEvent("sdk_error_document_notext_displayed")
                    titleText.text =
                        requireContext().getString(R.string.label_doc_text_not_detected)
                    subTitleText.text =
                        requireContext().getString(R.string.label_make_sure_picture_is_clear)
                    image.setImageResource(R.drawable.ic_notext_doc_error)
                    return
                }
                "documentPhoto.identicalImages","documentPhoto.similarImages" -> {
                    image.setImageResource(R.drawable.ic_similar_doc_error)
                    titleText.text =
                        requireContext().getString(R.string.baseErrorScreenfileMatchErrortitle)
                    subTitleText.text =
                        requireContext().getString(R.string.baseErrorScreenfileMatchErrordescription)
                    trackEvent("sdk_error_trying_to_upload_same_photo_twice")
                    return
                }

                "documentPhoto.grayscaleImage" -> {
                    // Grayscale and screen-photo errors share the same image and texts, but log
                    // different events so the two can be told apart.
                    image.setImageResource(R.drawable.ic_physical_doc_error)
                    titleText.text =
                        requireContext().getString(R.string.label_physical_error_title)
                    subTitleText.text =
                        requireContext().getString(R.string.label_physical_error_description)
                    trackEvent("sdk_error_grayscale_document")
                    return
                }
                "documentPhoto.screenPhoto" -> {
                    image.setImageResource(R.drawable.ic_physical_doc_error)
                    titleText.text =
                        requireContext().getString(R.string.label_physical_error_title)
                    subTitleText.text =
                        requireContext().getString(R.string.label_physical_error_description)
                    trackEvent("sdk_error_not_physical_document")
                    return
                }
                "documentPhoto.countryMismatch" -> {
                    // No event is logged here, nor for "413", the two voice codes or
                    // documentPhoto.noFace.
                    image.setImageResource(R.drawable.ic_error_country_mismatch)
                    titleText.text =
                        requireContext().getString(R.string.label_country_mismatch_error_title)
                    subTitleText.text =
                        requireContext().getString(R.string.label_country_mismatch_error_description)
                    return
                }

                "documentPhoto.noDocument" -> {
                    image.setImageResource(R.drawable.ic_nofaceindocerrorimage)
                    titleText.text =
                        requireContext().getString(R.string.label_nodocument_error_title)
                    subTitleText.text =
                        requireContext().getString(R.string.label_nodocument_error_description)
                    trackEvent("sdk_error_unable_to_recognize_document_type")
                    return
                }

                "VoiceLivenessTimeout" -> {
                    // Voice-liveness codes are handled here as well, so the screen is not limited
                    // to document photos.
                    image.setImageResource(R.drawable.ic_timeout_error)
                    titleText.text =
                        requireContext().getString(R.string.label_error_vl_timeout)
                    subTitleText.text = ""

                    return
                }
                "voiceVideo.noFace" -> {
                    image.setImageResource(R.drawable.ic_noface_vl_error)
                    titleText.text =
                        requireContext().getString(R.string.label_error_vl_noface)
                    subTitleText.setText(R.string.label_error_vl_noface_description)

                    return
                }
                "documentPhoto.noFace" -> {
                    titleText.text =
                        requireContext().getString(R.string.label_doc_face_not_detected)
                    subTitleText.text =
                        requireContext().getString(R.string.label_make_sure_face_is_visible)
                    image.setImageResource(R.drawable.ic_noface_doc_error)
                    return

                }

            }
        }
        // Default
        image.setImageResource(R.drawable.ic_error_other)
        // Reached only when the code matched no branch, because every branch returns; the image
        // line above belongs to this same fallback.
        titleText.text = requireContext().getString(R.string.label_something_went_wrong)
        subTitleText.text = requireContext().getString(R.string.label_check_your_internet)


    }

    /**
     * Runs on each retry tap that has a listener, before the host is notified. The two
     * text-quality codes log a dedicated retry event, and every other code, including null, logs
     * the common one.
     */
    private fun trackClickButtonEvent() {
        if ((mErrorMessage != null && mErrorMessage == "documentPhoto.blurryText") ||
            (mErrorMessage != null && mErrorMessage == "documentPhoto.badText")
        ) {
            trackEvent("sdk_error_document_notext_tryagain_clicked")
        } else {
            trackEvent("sdk_error_common_tryagain_clicked")
        }
    }

    companion object {

        private const val EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE"
        private const val EXTRA_KEY_ERROR_MESSAGE = "EXTRA_KEY_ERROR_MESSAGE"
        private const val EXTRA_KEY_FRONT_SIDE = "EXTRA_KEY_FRONT_SIDE"

        /**
         * The type key is written only for a non-null type, so onCreate then reads it as missing.
         * A null error code leaves the screen showing only the document labels.
         */
        fun newInstance(
            pDocType: DocumentType?,
            pErrorMessage: String?,
            pIsFrontSide: Boolean
        ): DocUploadErrorFrag {
            val fragment = DocUploadErrorFrag()
            val args = Bundle()
            if (pDocType != null) {
                args.putString(EXTRA_KEY_TYPE, pDocType.id)
            }
            args.putString(EXTRA_KEY_ERROR_MESSAGE, pErrorMessage)
            args.putBoolean(EXTRA_KEY_FRONT_SIDE, pIsFrontSide)
            fragment.arguments = args
            return fragment
        }
    }
}
