/*
 * Uploads one captured document photo and reports the outcome to the host activity. newInstance
 * packs the arguments, and onCreate reads them and starts the upload at once; the view only shows
 * a progress bar and logs analytics events. If the server accepts the upload, the fragment waits
 * on the activity's document repository for a verification result and passes it to the listener.
 * Connection failures and rejected uploads go straight to the listener.
 */
package com.lannenex.mati_kyc_sdk.ui.document

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity
import com.lannenex.mati_kyc_sdk.models.Country
import com.lannenex.mati_kyc_sdk.models.DocumentType
import com.lannenex.mati_kyc_sdk.models.KeyValuePair
import com.lannenex.mati_kyc_sdk.models.MediaVerificationError
import com.lannenex.mati_kyc_sdk.models.VerificationResult
import com.lannenex.mati_kyc_sdk.server.RequestManager
import com.lannenex.mati_kyc_sdk.server.request.DocumentUploadRequest
import com.lannenex.mati_kyc_sdk.server.request.MediaType
import com.lannenex.mati_kyc_sdk.server.response.UploadResponse
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment
import kotlinx.coroutines.launch

/**
 * Server call occurred in order to upload received document photos.
 * In case of successful upload OnActionListener.onDocSuccessfullyUploaded(boolean, DocumentType, int, Country, String) will be called
 * Actual fragment parameters:
 *      OnActionListener.onDocUploadError(boolean, DocumentType, Country, String) -
 *      can be called if server returns parsed response with error code
 *      OnActionListener.onError(int) - if internet connection error occurred
 */

class DocUploadFrag : KYCBaseFragment(R.layout.layout_progress_bar), DocumentInterface {
    /**
     * Read lazily from the arguments, defaulting to 0 when absent; it is only used when a success
     * is forwarded.
     */
    private val mGroup: Int by lazy {
        requireArguments().getInt(EXTRA_KEY_DOC_GROUP, 0)
    }

    override lateinit var documentType: DocumentType
    internal lateinit var mCountry: Country
    internal var mRegion: String? = null
    private var mIsFrontSide = false

    private val mOnActionListener: OnActionListener?
        get() {
            // Yields null when there is no KYCActivity; a non-null activity that does not
            // implement OnActionListener makes this cast throw.
            return kycActivity as OnActionListener?
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or unknown type id falls back to NATIONAL_ID instead of failing.
        documentType = DocumentType.fromId(requireArguments().getString(EXTRA_KEY_TYPE))
            ?: DocumentType.NATIONAL_ID
        // The non-null cast means the country passed to newInstance must not be null, even though
        // the factory accepts null.
        mCountry = requireArguments().getSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY) as Country
        mRegion = requireArguments().getString(EXTRA_KEY_DOC_ISSUE_REGION)
        mIsFrontSide = requireArguments().getBoolean(EXTRA_KEY_FRONT_SIDE)
        // The photo path must be present; a missing path throws here before any request is made.
        val photoPath = requireArguments().getString(EXTRA_KEY_PHOTO_PATH)!!
        // The upload starts in onCreate, before any view exists, so it is sent again each time the
        // fragment is created.
        uploadDocument(photoPath)
    }

    private fun uploadDocument(pPhotoPath: String) {
        // Without a KYCActivity nothing is sent and no listener callback ever fires.
        kycActivity?.let { activity: KYCActivity ->
            lifecycleScope.launch {
                // Runs in lifecycleScope, so the request and the observation that follows are
                // cancelled when the fragment is destroyed.
                val response: UploadResponse = RequestManager.getInstance().uploadRequest(
                    DocumentUploadRequest(
                        activity.accessToken,
                        activity.verificationId,
                        pPhotoPath,
                        documentType,
                        mIsFrontSide,
                        mCountry,
                        mRegion)
                )
                if (response.isResult) {
                    // A successful upload only means the server took the file; the verdict arrives
                    // later through the repository, filtered by the document media code. If
                    // documentRepo is null, nothing is reported.
                    activity.documentRepo?.observeFor(
                        this@DocUploadFrag, MediaType.DOCUMENT.code
                    ) { result: VerificationResult ->
                        val errorCode = result.errorCode
                        if (errorCode == null) {
                            mOnActionListener?.onDocSuccessfullyUploaded(
                                mIsFrontSide, documentType, mGroup, mCountry, mRegion
                            )
                        } else if (errorCode == MediaVerificationError.INPUT_LOCKED.id) {
                            // An INPUT_LOCKED verdict is reported exactly like a clean result, so
                            // the flow moves on instead of asking for a retake.
                            mOnActionListener?.onDocSuccessfullyUploaded(
                                mIsFrontSide, documentType, mGroup, mCountry, mRegion
                            )
                        } else {
                            // Any other verification code is forwarded as an upload error with
                            // that code.
                            mOnActionListener?.onDocUploadError(
                                mIsFrontSide, documentType, mCountry, errorCode
                            )
                        }
                    }
                } else if (response.isInternetConnectionError()) {
                    // Connection failures pass the numeric response code, not the string error
                    // code.
                    mOnActionListener?.onError(response.responseCode)
                } else {
                    // The server answered but rejected the upload; its error code is forwarded.
                    mOnActionListener?.onDocUploadError(
                        mIsFrontSide, documentType, mCountry, response.errorCode
                    )
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titleTV: TextView = view.findViewById(R.id.title_tv_progress_bar_layout)
        // The title uses the inverse text color so it stays readable on the progress layout's
        // background.
        titleTV.setTextColor(
            ContextCompat.getColor(view.context, R.color.matiPrimaryTextInverse)
        )
        titleTV.text = requireContext().getString(R.string.label_uploading)
        // Logs which side is being uploaded, as "Front" or "Back".
        trackEvent("upload_document", KeyValuePair("DocType", documentType),
            KeyValuePair("Side", if (mIsFrontSide) "Front" else "Back"))
        view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        trackEvent("sdk_loading_displayed")
    }

    override fun backPressAllowed(): Boolean {
        // Back navigation stays blocked while the upload and verification are pending.
        return false
    }
    override fun onStop() {
        // Logged on every stop, whatever the cause, not only when back is pressed.
        trackEvent("document_upload_back_clicked")
        super.onStop()
    }

    /**
     * Interface to notify KYC flow host activity
     */

    interface OnActionListener {
        fun onError(pErrorCode: Int)
        /**
         * Gets the group and region so the host can decide the next capture step.
         */
        fun onDocSuccessfullyUploaded(pIsFrontSide: Boolean, pType: DocumentType, pGroup: Int, pCountry: Country, pRegion: String?)
        /**
         * pErrorCode carries either a server error code or a verification error code.
         */
        fun onDocUploadError(pIsFrontSide: Boolean, pType: DocumentType, pCountry: Country, pErrorCode: String)
    }

    companion object {
        private const val EXTRA_KEY_DOC_GROUP = "EXTRA_KEY_DOC_GROUP"
        private const val EXTRA_KEY_DOC_ISSUE_COUNTRY = "EXTRA_KEY_DOC_ISSUE_COUNTRY"
        private const val EXTRA_KEY_DOC_ISSUE_REGION = "EXTRA_KEY_DOC_ISSUE_REGION"
        private const val EXTRA_KEY_PHOTO_PATH = "EXTRA_KEY_PHOTO_PATH"
        private const val EXTRA_KEY_FRONT_SIDE = "EXTRA_KEY_FRONT_SIDE"
        private const val EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE"

        /**
         * Factory method which creates DocUploadFragment instance with given parameters
         * @param pDocType - document type
         * @param pDocIssueCountry - country that issued the document
         * @param pPhotoPath - path to a photo taken with camera
         * @return - DocUploadFragment instance with given parameters
         */
        fun newInstance(pGroup: Int, pDocType: DocumentType, pDocIssueCountry: Country?, pRegion: String?, pPhotoPath: String?, isFrontSide: Boolean): DocUploadFrag {
            val arguments = Bundle()
            arguments.putInt(EXTRA_KEY_DOC_GROUP, pGroup)
            arguments.putString(EXTRA_KEY_TYPE, pDocType.id)
            // A null country is stored here without complaint but makes onCreate fail.
            arguments.putSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY, pDocIssueCountry)
            arguments.putString(EXTRA_KEY_DOC_ISSUE_REGION, pRegion)
            arguments.putString(EXTRA_KEY_PHOTO_PATH, pPhotoPath)
            arguments.putBoolean(EXTRA_KEY_FRONT_SIDE, isFrontSide)

            return DocUploadFrag().apply {
                setArguments(arguments)
            }
        }
    }

}
