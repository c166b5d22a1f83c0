/*
 * Shows the captured selfie from a file path and asks the user whether it is clear, then hands the
 * answer to the host activity. The path comes in through the arguments bundle built by
 * newInstance, is read once in onCreate and kept in mPhotoPath, and onViewCreated loads it into
 * the image view and wires the two buttons. The host activity is reached by casting kycActivity to
 * OnActionListener, so it must implement that interface or the cast throws on first use.
 */
package com.lannenex.mati_kyc_sdk.ui.selfie

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment

class ConfirmSelfieFragment : KYCBaseFragment(R.layout.fragment_confirm_selfie) {

    /**
     * Holds whatever newInstance was given, which may be null; the confirm tap then reports
     * nothing.
     */
    private var mPhotoPath: String? = null

    /**
     * Evaluated on every access, so it follows the currently attached activity; with no activity
     * it is null and both click handlers do nothing.
     */
    private val mOnActionListener: OnActionListener?
        get() = kycActivity as OnActionListener?

    override fun backPressAllowed(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        assert(arguments != null)
        // Read in onCreate so the path is ready before onViewCreated displays it.
        mPhotoPath = requireArguments().getString(EXTRA_KEY_PHOTO_PATH)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titleTV = view.findViewById<TextView>(R.id.title_tv_confirm_selfie_frag)
        val documentImageView = view.findViewById<ImageView>(R.id.main_iv_confirm_selfie_frag)
        val primaryActionTV = view.findViewById<TextView>(R.id.action_primary)
        val secondaryActionLL: LinearLayout = view.findViewById(R.id.action_secondary)
        val secondaryActionText: TextView = view.findViewById(R.id.action_secondary_text)

        titleTV.text = requireContext().getString(R.string.label_is_selfie_clear_and_not_blurry)
        primaryActionTV.text = requireContext().getString(R.string.label_yes_selfie_is_clear)
        secondaryActionText.text = requireContext().getString(R.string.label_no_retake)
        // Confirming needs both a listener and a path; if either is null the tap is ignored.
        primaryActionTV.setOnClickListener {
            mOnActionListener?.let { onActionListener ->
                mPhotoPath?.let { path ->
                    onActionListener.onConfirmSelfiePhoto(path)
                }
            }
        }
        secondaryActionLL.setOnClickListener {
            mOnActionListener?.let { onActionListener ->
                onActionListener.onRetakeSelfiePhotoRequested()
            }
        }
        setUpMainActionButton(primaryActionTV)
        documentImageView.setImageDrawable(Drawable.createFromPath(mPhotoPath))
    }

    interface OnActionListener {
        fun onConfirmSelfiePhoto(pPath: String)
        fun onRetakeSelfiePhotoRequested()
    }

    companion object {

        private const val EXTRA_KEY_PHOTO_PATH = "EXTRA_KEY_PHOTO_PATH"

        /**
         * Stores the path under EXTRA_KEY_PHOTO_PATH because fragment arguments survive
         * recreation, letting onCreate read it back.
         */
        fun newInstance(pPath: String?): ConfirmSelfieFragment {
            val fragment = ConfirmSelfieFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_KEY_PHOTO_PATH, pPath)
            fragment.arguments = bundle
            return fragment
        }
    }

}
