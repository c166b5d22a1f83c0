/*
 * Shows a retryable error screen with a title and description that the caller gives as plain
 * strings. It uses a fixed generic icon instead of a lookup by error code. Tapping try again calls
 * retryUpload on the host activity, cast to MediaProcessingCallback; when kycActivity is null the
 * tap is ignored.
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
import com.lannenex.mati_kyc_sdk.utils.findView
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar

class MediaErrorFragment : KYCBaseFragment() {

  /**
   * Like the other error screens, this getter reads kycActivity again on each access.
   */
  private val mOnActionListener
    get() = kycActivity as MediaProcessingCallback?
  override fun backPressAllowed(): Boolean = true

  override fun getVerificationState(): VerificationProgressBar.VerificationState =
    VerificationProgressBar.VerificationState.BIOMETRIC

  override fun isShowVerificationProgress(): Boolean = true

  /**
   * Both texts are read from arguments the first time they are used; a missing or null entry
   * becomes "". The arguments!! throws if the fragment was made without newInstance.
   */
  private val error: String by lazy { arguments!!.getString(ARG_ERROR, "") }
  private val errorDescription: String by lazy {
    arguments!!.getString(ARG_ERROR_DESCRIPTION, "")
  }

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
    findView<ImageView>(R.id.icon_error)
      .setImageResource(R.drawable.ic_error_other)
    // The strings are shown as given, with no resource lookup.
    findView<TextView>(R.id.label_title_error).text = error
    findView<TextView>(R.id.label_subtitle_error).text = errorDescription
  }

  companion object {
    private const val ARG_ERROR = "ARG_ERROR"
    private const val ARG_ERROR_DESCRIPTION = "ARG_ERROR_DESCRIPTION"
    /**
     * Both values are typed as non-null, but the lazy reads still fall back to "" if either is
     * missing.
     */
    fun newInstance(error: String, errorDescription: String) = MediaErrorFragment().apply {
      arguments = Bundle().apply {
        putString(ARG_ERROR, error)
        putString(ARG_ERROR_DESCRIPTION, errorDescription)
      }
    }
  }

}
