/*
 * Asks the user to pick one of three reasons for leaving the verification, and reports that
 * choice, or a decision to stay, to the host activity. The radio group listener maps the checked
 * button to a fixed reason key in mReason and enables the exit action. The exit click later reads
 * that key and passes it to onExitConfirmed. The host activity must implement OnActionListener for
 * either click to have an effect.
 */
package com.lannenex.mati_kyc_sdk.ui.common

import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import com.lannenex.mati_kyc_sdk.R

/**
 * Ask why user wants to leave the verification
 */
class ExitAskReasonFragment : KYCBaseFragment(R.layout.fragment_exit_ask_reason) {

    /**
     * Keeps its initial value until a radio button is checked, so an exit click before any choice
     * passes it unchanged.
     */
    private var mReason: String = ""

    companion object {

        fun newInstance(): ExitAskReasonFragment {
            return ExitAskReasonFragment()
        }

    }

    override fun backPressAllowed(): Boolean {
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val titleLabel = view.findViewById<TextView>(R.id.label_title)
        val actionPrimaryTV = view.findViewById<TextView>(R.id.action_primary)
        val continueVerificationTV = view.findViewById<TextView>(R.id.label_continue_verification)
        val radioGroup = view.findViewById<RadioGroup>(R.id.radio_group_reason)
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            actionPrimaryTV.alpha = 1f
            actionPrimaryTV.isEnabled = true
            when (checkedId) {
                // These keys are fixed strings, independent of the localized labels shown on the
                // buttons below.
                R.id.radio_first -> {
                    mReason = "wont_upload"
                }
                R.id.radio_second -> {
                    mReason = "no_document"
                }
                R.id.radio_third -> {
                    mReason = "smth_else"
                }
            }
        }

        val firstRadioButton =
            view.findViewById<AppCompatRadioButton>(R.id.radio_first)
        val secondRadioButton =
            view.findViewById<AppCompatRadioButton>(R.id.radio_second)
        val thirdRadioButton =
            view.findViewById<AppCompatRadioButton>(R.id.radio_third)

        firstRadioButton.text = requireContext().getString(R.string.label_want_to_exit_wont_upload)
        secondRadioButton.text = requireContext().getString(R.string.label_want_to_exit_no_document)
        thirdRadioButton.text = requireContext().getString(R.string.label_want_to_exit_smth_else)
        titleLabel.text = requireContext().getString(R.string.label_want_to_exit_newmay)
        actionPrimaryTV.text = requireContext().getString(R.string.label_exit)
        continueVerificationTV.text = requireContext().getString(R.string.label_continue_verification)

        // mReason is read only at click time, so the last checked option wins.
        actionPrimaryTV.setOnClickListener {
            if (mOnActionListener != null) {
                mOnActionListener!!.onExitConfirmed(mReason)
            }
        }
        continueVerificationTV.setOnClickListener {
            if (mOnActionListener != null) {
                mOnActionListener!!.onCancelClicked()
            }
        }

    }

    /**
     * Cast from kycActivity on each access. It is null without an activity and throws if the
     * activity does not implement this interface.
     */
    private val mOnActionListener: OnActionListener?
        get() = kycActivity as OnActionListener?

    /**
     * Callback invoked when the user confirms leaving or continues the verification.
     */
    interface OnActionListener {

        fun onExitConfirmed(reason: String)

        fun onCancelClicked()

    }

}
