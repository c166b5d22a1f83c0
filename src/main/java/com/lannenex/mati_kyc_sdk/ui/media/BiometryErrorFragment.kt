/*
 * Shows a biometry error screen whose icon, title and subtitle come from the
 * MediaVerificationError found for the error code passed to newInstance. Its try-again button asks
 * the host activity to repeat the selfie biometric test. The code is read lazily from the
 * arguments the first time onViewCreated needs it, and back presses are allowed.
 */
package com.lannenex.mati_kyc_sdk.ui.media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.models.MediaVerificationError
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment

class BiometryErrorFragment : KYCBaseFragment(R.layout.fragment_base_error) {

    companion object {
        private const val EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE"


        fun newInstance(pErrorCode: String?): BiometryErrorFragment {
            val fragment = BiometryErrorFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_ERROR_CODE, pErrorCode)
            fragment.arguments = bundle
            return fragment
        }
    }

    interface OnActionListener {
        fun onRepeatSelfieBiometricTest()
    }

    override fun backPressAllowed(): Boolean = true

    /**
     * Cast on each access. A null kycActivity makes the click a no-op, and a host that does not
     * implement OnActionListener makes the cast throw.
     */
    private val mOnActionListener: OnActionListener?
        get() = kycActivity as OnActionListener?
    private val mErrorCode: String by lazy { requireArguments().getString(EXTRA_ERROR_CODE, "") }

    /**
     * Inflates fragment_base_error directly, the same layout named in the constructor.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_base_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val iconIV = view.findViewById<ImageView>(R.id.icon_error)
        val titleTV = view.findViewById<TextView>(R.id.label_title_error)
        val subtitleTV = view.findViewById<TextView>(R.id.label_subtitle_error)
        val actionTV = view.findViewById<TextView>(R.id.action_primary)
        actionTV.text = requireContext().getString(R.string.label_try_again)
        actionTV.setOnClickListener {
            mOnActionListener
                    ?.onRepeatSelfieBiometricTest()
        }
        setUpMainActionButton(actionTV)

        // run exposes the looked-up error's iconId, title and subtitle directly.
        MediaVerificationError.byId(mErrorCode).run {
            iconIV.setImageResource(iconId)
            titleTV.text = title
            subtitleTV.text = subtitle
        }
    }
}
