/*
 * Introductory screen of the selfie step: it fills a fixed title, description and illustration,
 * logs a take_selfie event, and lets the user start the capture through the host activity. The
 * activity is reached by casting kycActivity to OnActionListener on each access, so it must
 * implement that interface. The back key is refused on this screen.
 */
package com.lannenex.mati_kyc_sdk.ui.selfie

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment

class SelfieHintFragment : KYCBaseFragment(R.layout.fragment_selfie_hint) {

    /**
     * Null while no activity is attached, in which case the start tap is ignored.
     */
    private val mOnActionListener: OnActionListener?
        get() = kycActivity as OnActionListener?

    override fun backPressAllowed(): Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    private fun initViews(view: View) {
        // Runs from onViewCreated, so the event is logged again each time the view is rebuilt, for
        // example when returning to this screen.
        trackEvent("take_selfie")

        val innerSubtitleTV: TextView = view.findViewById(R.id.inner_subtitle_tv_selfie_hint_frag)
        val innerTitleTV: TextView = view.findViewById(R.id.inner_title_tv_selfie_hint_frag)
        val mainIV: ImageView = view.findViewById(R.id.main_iv_selfie_hint_frag)
        val actionTV: TextView = view.findViewById(R.id.action_primary)

        actionTV.text = requireContext().getString(R.string.label_start)
        actionTV.setOnClickListener {
            mOnActionListener?.onStartSelfieSelected()
        }
        setUpMainActionButton(actionTV)
        innerTitleTV.text = requireContext().getString(R.string.label_make_sure_you_own_id)
        innerSubtitleTV.text = requireContext().getString(R.string.label_selfie_step_description)
        mainIV.setImageResource(R.drawable.ic_selfie)
    }

    interface OnActionListener {
        fun onStartSelfieSelected()
        fun onError(pErrorCode: Int)
    }

    companion object {
        fun newInstance() = SelfieHintFragment()
    }

}
