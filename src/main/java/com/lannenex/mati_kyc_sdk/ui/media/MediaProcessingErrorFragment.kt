/*
 * Shows an error screen for a failed media verification. newInstance stores the error code in the
 * fragment arguments, and onViewCreated maps it through MediaVerificationError.byId to an icon,
 * title and subtitle. The primary button hands the retry to the hosting activity's retryUpload.
 */
package com.lannenex.mati_kyc_sdk.ui.media

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.models.MediaVerificationError
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment
import com.lannenex.mati_kyc_sdk.ui.utils.findView

class MediaProcessingErrorFragment : KYCBaseFragment(R.layout.fragment_base_error) {

    /**
     * Read lazily, because arguments only exist after newInstance. A null code from newInstance
     * also yields "", since Bundle.getString returns the default for a null value.
     */
    private val mErrorCode: String by lazy { requireArguments().getString(EXTRA_ERROR_CODE, "") }

    override fun backPressAllowed() = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.action_primary).apply {
            text = requireContext().getString(R.string.label_try_again)
            setOnClickListener { onActionListener?.retryUpload() }
        }.also { setUpMainActionButton(it) }

        val error = MediaVerificationError.byId(mErrorCode)
        findView<ImageView>(R.id.icon_error).setImageResource(error.iconId)
        findView<TextView>(R.id.label_title_error).text = error.title
        findView<TextView>(R.id.label_subtitle_error).text = error.subtitle
    }

    /**
     * The host activity must implement MediaProcessingCallback, or the cast throws; a null
     * kycActivity makes the click do nothing.
     */
    private val onActionListener: MediaProcessingCallback?
        get() = (kycActivity as MediaProcessingCallback?)

    companion object {

        private const val EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE"

        fun newInstance(pErrorCode: String?): MediaProcessingErrorFragment {
            return MediaProcessingErrorFragment()
                .apply { arguments = Bundle().apply { putString(EXTRA_ERROR_CODE, pErrorCode) } }
        }
    }
}
