/*
 * Uploads a selfie file and reports the outcome to the host activity while an uploading spinner is
 * shown. The upload starts in onCreate, before any view exists, inside a lifecycleScope coroutine
 * on the main dispatcher, using the access token and verification id held by kycActivity. A
 * successful upload does not end the step: the fragment then waits on the activity's documentRepo
 * for the selfie media result and forwards it as success or an error code. Connection failures go
 * to onError with a numeric code, and other failures go to onSelfieUploadError with the server's
 * error string.
 */
package com.lannenex.mati_kyc_sdk.ui.selfie

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.server.RequestManager
import com.lannenex.mati_kyc_sdk.server.request.MediaType
import com.lannenex.mati_kyc_sdk.server.request.SelfieUploadRequest
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SelfieUploadFragment : KYCBaseFragment(R.layout.layout_progress_bar) {

    private val mOnActionListener: OnActionListener?
        get() = kycActivity as OnActionListener?

    override fun backPressAllowed(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started in onCreate rather than onViewCreated so the upload runs once per fragment
        // instance, not on every view rebuild; the path argument is unwrapped with !!.
        uploadSelfie(requireArguments().getString(EXTRA_KEY_PHOTO_PATH)!!)
    }

    private fun uploadSelfie(photoPath: String) {
        // The coroutine belongs to the fragment's lifecycle and is cancelled when the fragment is
        // destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            val response = RequestManager.getInstance().uploadRequest(
                SelfieUploadRequest(
                    kycActivity!!.accessToken,
                    kycActivity!!.verificationId,
                    photoPath
                )
            )
            if (response.isResult) {
                // Wait for the server's verification result of the uploaded selfie
                kycActivity?.documentRepo?.observeFor(
                    this@SelfieUploadFragment,
                    MediaType.SELFIE.code
                ) { result ->
                    if (result.errorCode == null) {
                        // A null errorCode in the observed result means the server accepted the
                        // selfie.
                        mOnActionListener?.onSelfieUploadSuccess()
                    } else {
                        mOnActionListener?.onSelfieUploadError(result.errorCode)
                    }
                }
            } else if (response.isInternetConnectionError) {
                // Network failures send the numeric response code to the generic onError instead
                // of the upload-specific error path.
                mOnActionListener?.onError(response.responseCode)
            } else {
                // Any other failed response reports the server's string error code.
                mOnActionListener?.onSelfieUploadError(response.errorCode)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val titleTV: TextView = view.findViewById(R.id.title_tv_progress_bar_layout)
        titleTV.text = requireContext().getString(R.string.label_uploading)
        titleTV.setTextColor(ContextCompat.getColor(view.context, R.color.matiPrimaryTextInverse))
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        // Logged once the spinner is visible, so the event marks the loading screen appearing.
        trackEvent("sdk_loading_displayed")
    }

    interface OnActionListener {
        fun onSelfieUploadSuccess()
        fun onSelfieUploadError(pErrorCode: String)
        fun onError(pErrorCode: Int)
    }

    companion object {

        private const val EXTRA_KEY_PHOTO_PATH = "EXTRA_KEY_PHOTO_PATH"

        /**
         * Stores the path in the arguments bundle so onCreate can read it back, including after
         * the fragment is recreated.
         */
        fun newInstance(pPhotoPath: String?): SelfieUploadFragment {
            val fragment = SelfieUploadFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_KEY_PHOTO_PATH, pPhotoPath)
            fragment.arguments = bundle
            return fragment
        }
    }

}
