/*
 * Final screen that shows the "you are done" title and a Done button. Clicking the button logs an
 * analytics event and then tells the host activity through OnActionListener. Back presses are
 * refused here.
 */
package com.lannenex.mati_kyc_sdk.ui.common

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.ui.utils.SingleClickListener

class VerifiedFragment : KYCBaseFragment(R.layout.frag_verified) {

    private val mActionClickListener: View.OnClickListener = object : SingleClickListener() {
        override fun onSingleClick(v: View?) {
            // Sent on the Done click. trackEvent requires a flow and client ID.
            trackEvent("mati_verification_finished_clicked")
            // The listener is null when not attached, and the cast throws if the host activity
            // does not implement OnActionListener.
            if (mOnActionListener != null) {
                mOnActionListener!!.onDoneClicked()
            }
        }
    }

    private val mOnActionListener: OnActionListener?
        get() = kycActivity as OnActionListener?

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val innerTitleTV = view.findViewById<TextView>(R.id.inner_title_tv_verified_frag)
        val actionTV = view.findViewById<TextView>(R.id.action_primary)
        actionTV.text = requireContext().getString(R.string.label_done)
        actionTV.setOnClickListener(mActionClickListener)
        // Tinting leaves the default look when no flow is available.
        setUpMainActionButton(actionTV)
        innerTitleTV.text = requireContext().getString(R.string.label_you_are_done)
    }

    interface OnActionListener {
        fun onDoneClicked()
        fun onError(pErrorCode: Int)
    }

    companion object {
        fun newInstance(): VerifiedFragment {
            return VerifiedFragment()
        }
    }

    /**
     * Back is blocked, so the user leaves this screen only through Done.
     */
    override fun backPressAllowed(): Boolean {
        return false
    }
}
