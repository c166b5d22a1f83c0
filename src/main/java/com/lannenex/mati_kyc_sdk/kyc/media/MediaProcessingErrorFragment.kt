/*
 * Shows a processing error looked up by code instead of raw text. newInstance puts the code into
 * the arguments, and on view creation MediaVerificationError.byId turns it into an icon, title and
 * subtitle resource. The retry button calls retryUpload on the host activity, cast to
 * MediaProcessingCallback, which makes it match MediaErrorFragment; the icon and text come from
 * the same lookup that BiometryErrorFragment uses.
 */
package com.lannenex.mati_kyc_sdk.kyc.media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment
import com.lannenex.mati_kyc_sdk.models.MediaVerificationError
import com.lannenex.mati_kyc_sdk.utils.findView
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar

internal class MediaProcessingErrorFragment : KYCBaseFragment() {

  private val mOnActionListener
    get() = kycActivity as MediaProcessingCallback?

  override fun backPressAllowed(): Boolean = true

  override fun getVerificationState(): VerificationProgressBar.VerificationState =
    VerificationProgressBar.VerificationState.BIOMETRIC

  override fun isShowVerificationProgress(): Boolean = true

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
    inflater.inflate(R.layout.fragment_base_error, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val actionTV: TextView = view.findViewById<TextView>(R.id.action_primary)!!

    with(actionTV) {
      text = requireContext().getString(R.string.label_try_again)
      setOnClickListener { mOnActionListener?.retryUpload() }
    }
    setUpMainActionButton(actionTV)
    // The error code is read from arguments here, on first use; a null or missing code comes back
    // as "".
    val error = MediaVerificationError.byId(mErrorCode)
    findView<ImageView>(R.id.icon_error).setImageResource(error.iconId)
    findView<TextView>(R.id.label_title_error).setText(error.title)
    findView<TextView>(R.id.label_subtitle_error).setText(error.subtitle)
  }

  /**
   * The arguments!! throws if the fragment was created without newInstance.
   */
  private val mErrorCode: String by lazy { arguments!!.getString(EXTRA_ERROR_CODE, "") }

  companion object {
    private const val EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE"
    fun newInstance(pErrorCode: String?) = MediaProcessingErrorFragment().apply {
      arguments = Bundle().apply {
        putString(EXTRA_ERROR_CODE, pErrorCode)
      }
    }
  }
}
