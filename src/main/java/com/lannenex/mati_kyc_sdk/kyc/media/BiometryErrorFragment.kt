/*
 * Shows the error screen for a failed selfie biometric check. newInstance stores the error code in
 * the fragment arguments, and mErrorCode reads it lazily the first time onViewCreated needs it.
 * The code is looked up with MediaVerificationError.byId, and the result fills the shared error
 * layout's icon, title and subtitle. The try-again button sends the click to the host activity
 * through OnActionListener.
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
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar

internal class BiometryErrorFragment : KYCBaseFragment() {

  /**
   * This is a getter, not a stored value, so every click reads the current kycActivity again; if
   * kycActivity is null, the safe call makes the click do nothing.
   */
  private val mOnActionListener
    get() = kycActivity as OnActionListener?

  override fun backPressAllowed(): Boolean = true

  override fun getVerificationState(): VerificationProgressBar.VerificationState =
    VerificationProgressBar.VerificationState.BIOMETRIC

  override fun isShowVerificationProgress(): Boolean = true

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? = inflater.inflate(R.layout.fragment_base_error, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val iconIV: ImageView = view.findViewById<ImageView>(R.id.icon_error)!!
    val titleTV: TextView = view.findViewById<TextView>(R.id.label_title_error)!!
    val subtitleTV: TextView = view.findViewById<TextView>(R.id.label_subtitle_error)!!
    val actionTV: TextView = view.findViewById<TextView>(R.id.action_primary)!!

    with(actionTV) {
      text = requireContext().getString(R.string.label_try_again)
      setOnClickListener { mOnActionListener?.onRepeatSelfieBiometricTest() }
    }
    setUpMainActionButton(actionTV)

    val error = MediaVerificationError.byId(mErrorCode)
    iconIV.setImageResource(error.iconId)
    titleTV.setText(error.title)
    subtitleTV.setText(error.subtitle)
  }

  /**
   * Bundle.getString with a default returns "" both when the key is missing and when it holds
   * null, so newInstance(null) gives "". The arguments!! throws if the fragment was built without
   * newInstance.
   */
  private val mErrorCode: String by lazy { arguments!!.getString(EXTRA_ERROR_CODE, "") }

  companion object {
    private const val EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE"

    /**
     * The code may be null here; the lazy read in mErrorCode turns a null into "".
     */
    fun newInstance(pErrorCode: String?): BiometryErrorFragment {
      return BiometryErrorFragment().apply {
        arguments = Bundle().apply {
          putString(EXTRA_ERROR_CODE, pErrorCode)
        }
      }
    }
  }

  /**
   * Must be implemented by the host activity, which handles the retry of the selfie biometric
   * test.
   */
  interface OnActionListener {
    fun onRepeatSelfieBiometricTest()
  }
}
