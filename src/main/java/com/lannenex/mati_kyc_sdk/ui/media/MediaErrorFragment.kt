/*
 * Displays the error title and description handed to newInstance on the shared base error layout,
 * under a fixed ic_error_other icon. A try-again tap is forwarded to retryUpload on the host
 * activity's MediaProcessingCallback. Both strings are read lazily from the arguments when
 * onViewCreated first sets them.
 */
package com.lannenex.mati_kyc_sdk.ui.media

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment
import com.lannenex.mati_kyc_sdk.ui.utils.findView

/**
 * Shows a media error with its description and lets the user retry the upload.
 */
class MediaErrorFragment : KYCBaseFragment(R.layout.fragment_base_error) {

    companion object {
        private const val ARG_ERROR = "ARG_ERROR"
        private const val ARG_ERROR_DESCRIPTION = "ARG_ERROR_DESCRIPTION"

        fun newInstance(error: String, errorDescription: String): MediaErrorFragment {

            val bundle = Bundle()
            bundle.putString(ARG_ERROR, error)
            bundle.putString(ARG_ERROR_DESCRIPTION, errorDescription)

            val instance = MediaErrorFragment()
            instance.arguments = bundle

            return instance
        }
    }

    override fun backPressAllowed(): Boolean = true

    /**
     * Cast on each access. A null kycActivity turns the tap into a no-op, and a host that does not
     * implement MediaProcessingCallback makes the cast throw.
     */
    private val mOnActionListener: MediaProcessingCallback?
        get() = kycActivity as MediaProcessingCallback?

    private val error by lazy { requireArguments().getString(ARG_ERROR, "") }
    /**
     * Like error, falls back to the empty string when the argument is absent or null.
     */
    private val errorDescription by lazy { requireArguments().getString(ARG_ERROR_DESCRIPTION, "") }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val actionTV = view.findViewById<TextView>(R.id.action_primary)
        actionTV.text = requireContext().getString(R.string.label_try_again)
        // Only retryUpload is called from this screen; the other callback methods are not used
        // here.
        actionTV.setOnClickListener { mOnActionListener?.retryUpload() }
        setUpMainActionButton(actionTV)

        findView<ImageView>(R.id.icon_error).setImageResource(R.drawable.ic_error_other)
        findView<TextView>(R.id.label_title_error).text = error
        findView<TextView>(R.id.label_subtitle_error).text = errorDescription
    }
}
