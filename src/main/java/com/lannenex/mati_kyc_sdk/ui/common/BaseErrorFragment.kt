/*
 * Shows one error screen whose icon, texts and action button depend on an integer code passed
 * through the fragment arguments. newInstance stores the code, and onViewCreated reads it into
 * mErrorCode and fills the views from it. On the camera and microphone screens the action button
 * asks the host activity for that permission. On any other screen it logs a click event and hands
 * the code to the host through OnActionListener.
 */
package com.lannenex.mati_kyc_sdk.ui.common

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.lannenex.mati_kyc_sdk.R

class BaseErrorFragment : KYCBaseFragment(R.layout.fragment_base_error) {

    /**
     * Stays 0 until onViewCreated runs, so backPressAllowed returns true before then.
     */
    private var mErrorCode = 0

    companion object {

        private const val EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE"

        const val ERROR_CODE_NO_INTERNET_CONNECTION = -2

        const val ERROR_CODE_TIME_OUT = 408

        const val ERROR_CODE_CAMERA_ACCESS = -3

        const val ERROR_CODE_MICROPHONE_ACCESS = -4

        /**
         * Any value outside the constants, for example 500, gets the generic unexpected-error
         * texts.
         */
        fun newInstance(pErrorCode: Int): BaseErrorFragment {
            val arguments = Bundle()
            arguments.putInt(EXTRA_ERROR_CODE, pErrorCode)
            val fragment = BaseErrorFragment()
            fragment.setArguments(arguments)
            return fragment
        }

    }

    override fun backPressAllowed(): Boolean {
        // Only the camera screen blocks back; the microphone screen still lets it through.
        return !isCameraAccessError()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val iconIV = view.findViewById<ImageView>(R.id.icon_error)
        val titleTV = view.findViewById<TextView>(R.id.label_title_error)
        val subtitleTV = view.findViewById<TextView>(R.id.label_subtitle_error)

        val actionTV = view.findViewById<TextView>(R.id.action_primary)
        actionTV.text = requireContext().getString(R.string.label_try_again)
        // The listener reads mErrorCode at click time, so it sees the value assigned further down
        // even though it is registered first.
        actionTV.setOnClickListener {
            if (isCameraAccessError() && kycActivity != null) {
                // The grant or denial is delivered to the activity's permission-result callback
                // under this request code, not to this fragment.
                ActivityCompat.requestPermissions(
                    kycActivity!!,
                    arrayOf(Manifest.permission.CAMERA),
                    211
                )
            } else if (isMicrophoneAccessError() && kycActivity != null) {
                ActivityCompat.requestPermissions(
                    kycActivity!!,
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    100
                )
            } else if (mOnActionListener != null) {
                trackClickButtonEvent()
                mOnActionListener!!.onErrorActionSelected(mErrorCode)
            }
        }
        setUpMainActionButton(actionTV)

        if (arguments != null) {
            // Bundle.getInt yields 0 for a missing key, which selects the else branch below.
            mErrorCode = requireArguments().getInt(EXTRA_ERROR_CODE)
        }
        when (mErrorCode) {
            ERROR_CODE_NO_INTERNET_CONNECTION, ERROR_CODE_TIME_OUT -> {
                iconIV.setImageResource(R.drawable.ic_error_other)
                titleTV.text = requireContext().getString(R.string.label_something_went_wrong)
                subtitleTV.text = requireContext().getString(R.string.label_check_your_internet)
            }
            ERROR_CODE_MICROPHONE_ACCESS -> {
                iconIV.setImageResource(R.drawable.ic_microphone_access_first)
                titleTV.text = requireContext().getString(R.string.AllowMicrophoneMobiletitle)
                subtitleTV.text =
                    requireContext().getString(R.string.AllowMicrophoneMobiledescription)
                // Only the two permission screens replace the try-again label set above.
                actionTV.setText(requireContext().getString(R.string.label_allow_access))
            }
            ERROR_CODE_CAMERA_ACCESS -> {
                iconIV.setImageResource(R.drawable.ic_camera_access_first)
                titleTV.text = requireContext().getString(R.string.AllowCameraMobiletitle)
                subtitleTV.text = requireContext().getString(R.string.AllowCameraMobiledescription)
                actionTV.setText(requireContext().getString(R.string.label_allow_access))
            }
            else -> {
                iconIV.setImageResource(R.drawable.ic_error_other)
                titleTV.text = requireContext().getString(R.string.label_something_went_wrong)
                subtitleTV.text = requireContext().getString(R.string.label_unexpected_error)
            }
        }

    }

    /**
     * Recomputed on each access by casting kycActivity. It is null when there is no activity, and
     * the cast throws if the activity does not implement OnActionListener.
     */
    private val mOnActionListener: OnActionListener?
        get() = kycActivity as OnActionListener?

    fun isCameraAccessError(): Boolean {
        return mErrorCode == ERROR_CODE_CAMERA_ACCESS
    }

    fun isMicrophoneAccessError(): Boolean {
        return mErrorCode == ERROR_CODE_MICROPHONE_ACCESS
    }

    /**
     * Callback invoked when the error screen's action button is clicked.
     */
    interface OnActionListener {

        fun onErrorActionSelected(errorCode: Int)

    }

    private fun trackClickButtonEvent() {
        trackEvent("sdk_error_common_tryagain_clicked")
    }

}
