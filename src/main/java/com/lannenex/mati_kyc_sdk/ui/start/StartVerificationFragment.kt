/*
 * Shows the start screen of a verification flow: it describes the steps the flow contains, turns
 * two phrases of the agreement text into tappable links, and gates the start button on runtime
 * permissions. onViewCreated drives everything: setUpStepsDescription picks one of two layout
 * groups from the flow's flags, updateTexts fills the fixed labels, setClickableString attaches
 * the link spans, and a button tap runs checkPermissions before continueFlow. Every outcome is
 * passed to kycActivity as a start, a link tap or an error code. Both the step description and the
 * microphone check read flow, so with no flow only the camera is checked and both step groups keep
 * their layout visibility.
 */
package com.lannenex.mati_kyc_sdk.ui.start

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.ui.common.BaseErrorFragment
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment

class StartVerificationFragment : KYCBaseFragment(R.layout.frag_start_verification) {


    /**
     * Returning false reports to the base fragment that back presses are not allowed on this
     * screen, unlike the language screen, which returns true.
     */
    override fun backPressAllowed(): Boolean {
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpStepsDescription(view)
        setUpMainActionButton(requireView().findViewById<TextView>(R.id.action_primary))
        updateTexts()

        // Make links clickable
        val termsAndConditionsClickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                kycActivity?.onTermsAndConditionsSelected()
            }
        }
        val privacyNoticeClickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                kycActivity?.onPrivacyNoticeSelected()
            }
        }

        // The two arrays pair by index: the terms text gets termsAndConditionsClickableSpan and
        // the privacy text gets privacyNoticeClickableSpan.
        setClickableString(
            getString(R.string.label_mati_agreement),
            requireView().findViewById(R.id.terms_and_conditions_tv_start_verification_frag),
            arrayOf(
                getString(R.string.label_user_terms_and_cond),
                getString(R.string.label_mati_privacy_notice),
            ),
            arrayOf(termsAndConditionsClickableSpan, privacyNoticeClickableSpan)
        )



        // Fires on every view creation, including after the view is recreated.
        trackEvent("sdk_start_screen_displayed")

        requireView().findViewById<TextView>(R.id.action_primary).setOnClickListener {
            // The event is tracked before the permission check, so a tap is counted even when a
            // missing permission blocks the flow.
            trackEvent("start_button_clicked")
            if (checkPermissions()) {
                continueFlow()
            }
        }
    }

    /**
     * Returns true only when the camera is granted and, for a voice-liveness flow, the microphone
     * too; each failure sends its error code before returning false. For example, a voice flow
     * with the camera granted but the microphone denied sends ERROR_CODE_MICROPHONE_ACCESS, and
     * continueFlow is not called.
     */
    private fun checkPermissions(): Boolean {
        // The camera is required for every flow. Checks stop at the first missing permission, so
        // each tap reports at most one error.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            kycActivity?.onError(BaseErrorFragment.ERROR_CODE_CAMERA_ACCESS)
            return false
        }

        // The microphone is required only when the flow includes voice liveness.
        flow?.let {
            if (it.hasVoiceLivenessVerification() &&
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_DENIED
            ) {
                kycActivity?.onError(BaseErrorFragment.ERROR_CODE_MICROPHONE_ACCESS)
                return false
            }
        }

        return true
    }

    private fun continueFlow() {
        kycActivity?.onStartVerificationSelected()
    }

    /**
     * Makes exactly one of group_one or group_both visible. For example, a flow with only document
     * verification shows group_one with the document icon and the upload-photos text, while a flow
     * with both steps shows group_both with its biometric and document labels filled.
     */
    private fun setUpStepsDescription(view: View) {
        // With no flow, or with neither step, neither group is touched and both keep their layout
        // visibility.
        flow?.let { kycFlow ->
            if (!kycFlow.hasBiometricVerification() && !kycFlow.hasDocVerification()) {
                return
            }

            // Only one step, document or biometric
            if (!(kycFlow.hasBiometricVerification() && (kycFlow.hasDocVerification()))) {
                // Reached when exactly one of the two steps is present, because the earlier return
                // has already handled the case of neither.
                val groupOne = view.findViewById<View>(R.id.group_one)
                groupOne.visibility = View.VISIBLE

                val imageView = view.findViewById<ImageView>(R.id.image_large)
                val descriptionLabel = view.findViewById<TextView>(R.id.label_desc)
                // Voice liveness takes precedence. Otherwise a selfie flow shows the photo text
                // and any other biometric flow shows the video text.
                if (kycFlow.hasBiometricVerification()) {
                    if (kycFlow.hasVoiceLivenessVerification()) {
                        imageView.setImageResource(R.drawable.ic_voicebio_icon)
                        descriptionLabel.text =
                            requireContext().getString(R.string.label_voiceliveness_title)
                    } else {
                        imageView.setImageResource(R.drawable.ic_biometric_icon)
                        // A selfie flow is described as taking a photo; any other non-voice
                        // biometric flow is described as recording a video.
                        descriptionLabel.text = if (kycFlow.hasSelfieVerification())
                            getString(R.string.label_take_a_selfie)
                        else
                            getString(R.string.label_record_a_short_selfie_video)
                    }
                } else if (kycFlow.hasDocVerification()) {
                    imageView.setImageResource(R.drawable.ic_document_icon)
                    descriptionLabel.text =
                        getString(R.string.label_upload_photos_proving_your_identity)
                }
                return
            }

            // Two steps, document and biometric
            val groupBoth = view.findViewById<View>(R.id.group_both)
            // group_one is left as the layout set it, so only the combined group is shown here.
            groupBoth.visibility = View.VISIBLE

            val imageView = view.findViewById<ImageView>(R.id.image_biometric)
            val andLabel = view.findViewById<TextView>(R.id.label_and)
            val biometricDescLabel = view.findViewById<TextView>(R.id.label_biometric_desc)
            val documentDescLabel = view.findViewById<TextView>(R.id.label_document_desc)

            // Same precedence as the single-step branch: voice liveness wins over selfie, and
            // selfie wins over video.
            if (kycFlow.hasVoiceLivenessVerification()) {
                imageView.setImageResource(R.drawable.ic_voicebio_icon)
                biometricDescLabel.text = getString(R.string.label_voiceliveness_title)
            } else {
                imageView.setImageResource(R.drawable.ic_biometric_icon)
                biometricDescLabel.text = if (kycFlow.hasSelfieVerification())
                    getString(R.string.label_take_a_selfie)
                else
                    getString(R.string.label_record_a_short_selfie_video)
            }

            documentDescLabel.text =
                getString(R.string.label_upload_photos_proving_your_identity)
            andLabel.text = getString(R.string.label_and)
        }
    }

    /**
     * Uses requireView, so it must run only while the view exists; onViewCreated calls it after
     * the view is attached.
     */
    private fun updateTexts() {
        requireView().findViewById<TextView>(R.id.inner_title_tv_start_verification_frag)
            .text = getString(R.string.label_verify_your_identity)
        requireView().findViewById<TextView>(R.id.inner_subtitle_tv_start_verification_frag).text =
            getString(R.string.label_to_get_verified_you_will_need_to)
        requireView().findViewById<TextView>(R.id.action_primary)
            .text = getString(R.string.label_start)
    }

    private fun setClickableString(
        wholeValue: String,
        textView: TextView?,
        clickableValue: Array<String>,
        clickableSpans: Array<ClickableSpan>
    ) {
        val spannableString = SpannableString(wholeValue)

        clickableValue.forEachIndexed { index, _ ->
            val startIndexOfLink = wholeValue.indexOf(clickableValue[index])
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a phrase out of the
            // clickable range.
            spannableString.setSpan(
                clickableSpans[index],
                startIndexOfLink, startIndexOfLink + (clickableValue[index].length),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // Stops a highlight from being drawn behind a span when it is tapped.
        textView!!.highlightColor = Color.TRANSPARENT
        // Without LinkMovementMethod the ClickableSpans never receive clicks.
        textView.movementMethod = LinkMovementMethod.getInstance()
        // BufferType.SPANNABLE keeps the spans attached to the text that the TextView stores.
        textView.setText(spannableString, TextView.BufferType.SPANNABLE)
    }

    /**
     * The four callbacks match the calls this fragment makes on kycActivity: starting the flow,
     * the two links, and permission errors that carry a BaseErrorFragment code.
     */
    interface OnActionListener {
        fun onStartVerificationSelected()
        fun onTermsAndConditionsSelected()
        fun onPrivacyNoticeSelected()
        fun onError(pErrorCode: Int)
    }

    companion object {
        /**
         * Takes no arguments; the screen reads all its data from flow and kycActivity in the base
         * fragment.
         */
        fun newInstance(): StartVerificationFragment {
            return StartVerificationFragment()
        }
    }
}
