/*
 * Base for the KYC screens. It reads the flow configuration, client ID and metadata from the host
 * KYCActivity, tints action buttons with the flow colour and sends analytics events. Every
 * accessor returns null while the fragment is not attached. onActivityCreated lets the activity
 * adjust its own UI for the fragment being shown. trackEvent merges the standard properties with
 * the caller's pairs before sending.
 */
package com.lannenex.mati_kyc_sdk.ui.common

import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.lannenex.mati_kyc_sdk.Metadata
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity
import com.lannenex.mati_kyc_sdk.models.Flow
import com.lannenex.mati_kyc_sdk.models.KeyValuePair
import com.mixpanel.android.mpmetrics.MixpanelAPI

abstract class KYCBaseFragment(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    /**
     * A MixpanelAPI instance is looked up on each access using the token string resource; it is
     * null when the context is null.
     */
    private val mMixpanel get() = context?.let { MixpanelAPI.getInstance(it, getString(R.string.mixpanel_token)) }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        kycActivity?.updateView(this)
    }

    /**
     * The cast throws ClassCastException if the fragment is attached to any other activity type.
     */
    val kycActivity: KYCActivity?
        get() = context as KYCActivity?

    protected val flow: Flow?
        get() = if (kycActivity != null) kycActivity!!.flow else null

    protected val clientId: String?
        get() = if (kycActivity != null) kycActivity!!.clientId else null
    protected val metadata: Metadata?
        get() = if (kycActivity != null) kycActivity!!.metadata else null

    /**
     * Does nothing when there is no flow; the flow colour is drawn over the button background with
     * SRC_OVER.
     */
    protected fun setUpMainActionButton(actionTV: TextView) {
        val config = flow ?: return

        actionTV.background.setColorFilter(
            config.color,
            PorterDuff.Mode.SRC_OVER
        )
        // A dark flow colour gets the inverse text colour so that the label stays readable.
        val textColor = if (config.isDarkBackgroundColor) {
            R.color.matiPrimaryTextInverse
        } else {
            R.color.matiPrimaryText
        }
        actionTV.setTextColor(ContextCompat.getColor(actionTV.context, textColor))
    }

    /**
     * Same as setUpMainActionButton, but it tints the container and colours a separate text view.
     */
    protected fun setUpMainActionButtonLL(actionLL: LinearLayout, actionTVText: TextView) {
        val config = flow ?: return

        actionLL.background.setColorFilter(
            config.color,
            PorterDuff.Mode.SRC_OVER
        )
        val textColor = if (config.isDarkBackgroundColor) {
            R.color.matiPrimaryTextInverse
        } else {
            R.color.matiPrimaryText
        }
        actionTVText.setTextColor(ContextCompat.getColor(actionLL.context, textColor))
    }

    protected open fun setUpSecondaryActionButton(actionTV: TextView) {
        val config = flow ?: return

        // The background must be a GradientDrawable, otherwise the cast throws; the outline is 2
        // px in the flow colour.
        val background = actionTV.background as GradientDrawable
        background.setStroke(2, config.color)
        actionTV.setTextColor(config.color)
    }

    abstract fun backPressAllowed(): Boolean

    /**
     * Must only be called while attached, with clientId, flow and the analytics instance all
     * non-null; otherwise !! throws NullPointerException.
     */
    fun trackEvent(event: String?, vararg props: KeyValuePair) {
        val params: HashMap<String, Any> = HashMap()
        params["Client ID"] = clientId!!
        params["sdk_platform"] = "Android SDK"
        val currentFlow = flow!!
        // Liveness wins, so a flow with both liveness and selfie reports "liveness".
        if (currentFlow.hasLivenessVerification()) {
            params["biometrics"] = "liveness"
        } else if (currentFlow.hasSelfieVerification()) {
            params["biometrics"] = "selfie"
        } else {
            params["biometrics"] = "none"
        }
        params["documents_required"] = currentFlow.verificationSteps.size
        for (prop in props) {
            // A caller pair with a standard key, such as "biometrics", overwrites the computed
            // value; every value is stored as a string.
            params[prop.key] = prop.value.toString()
        }
        mMixpanel!!.trackMap(event, params)
    }

}
