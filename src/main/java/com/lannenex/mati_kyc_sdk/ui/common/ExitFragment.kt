/*
 * Asks the user to confirm leaving the verification and forwards the answer to the host activity
 * through OnActionListener. The exit action calls onExitConfirmed, while the continue label logs a
 * tracking event and then calls onCancelClicked. Both clicks do nothing when kycActivity is null.
 */
package com.lannenex.mati_kyc_sdk.ui.common

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.lannenex.mati_kyc_sdk.R

class ExitFragment : KYCBaseFragment(R.layout.fragment_exit) {

    companion object {

        fun newInstance(): ExitFragment {
            return ExitFragment()
        }

    }

    override fun backPressAllowed(): Boolean {
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val titleTV = view.findViewById<TextView>(R.id.inner_title_tv_exit_fragment)
        val subtitleTV = view.findViewById<TextView>(R.id.inner_subtitle_tv_exit_fragment)
        val actionPrimaryTV = view.findViewById<TextView>(R.id.action_primary)
        val continueVerificationTV = view.findViewById<TextView>(R.id.label_continue_verification)

        titleTV.text = requireContext().getString(R.string.label_want_to_leave_verification)
        subtitleTV.text = requireContext().getString(R.string.label_you_will_lose_all_uploaded_information)
        actionPrimaryTV.text = requireContext().getString(R.string.label_exit)
        continueVerificationTV.text = requireContext().getString(R.string.label_continue_verification)

        actionPrimaryTV.setOnClickListener {
            if (mOnActionListener != null) {
                mOnActionListener!!.onExitConfirmed()
            }
        }
        continueVerificationTV.setOnClickListener {
            if (mOnActionListener != null) {
                // The event is logged only when a listener exists, so a click with no activity
                // records nothing; the exit click logs no event at all.
                trackEvent("exit_screen_continue_clicked")
                mOnActionListener!!.onCancelClicked()
            }
        }

    }

    /**
     * Cast from kycActivity each time; the host must implement this interface or the cast throws.
     */
    private val mOnActionListener: OnActionListener?
        get() = kycActivity as OnActionListener?

    /**
     * Callback invoked when the user confirms leaving or continues the verification.
     */
    interface OnActionListener {

        fun onExitConfirmed()

        fun onCancelClicked()

    }

}
