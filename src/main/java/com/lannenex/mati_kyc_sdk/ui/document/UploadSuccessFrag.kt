/*
 * Shows an upload-success screen for one second, then reports the document type, issuing country,
 * region and side back to the host activity. newInstance packs the four values into the fragment
 * arguments, and onCreate restores them into fields. onViewCreated then posts a delayed runnable
 * that passes those fields to onDelayFinish, and onDestroyView cancels it. The fields must be
 * restored in onCreate before the view is created, because the runnable reads them when it fires.
 */
package com.lannenex.mati_kyc_sdk.ui.document

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.models.Country
import com.lannenex.mati_kyc_sdk.models.DocumentType
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment

class UploadSuccessFrag : KYCBaseFragment(R.layout.frag_upload_success) {

    companion object {
        private const val EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE"
        private const val EXTRA_KEY_ISSUE_COUNTRY = "EXTRA_KEY_ISSUE_COUNTRY"
        private const val EXTRA_KEY_FRONT_SIDE = "EXTRA_KEY_FRONT_SIDE"
        private const val EXTRA_KEY_DOC_ISSUE_REGION = "EXTRA_KEY_DOC_ISSUE_REGION"
        /**
         * Delay in milliseconds, widened to Long when posted; 1000 means the callback fires about
         * one second after the view is created.
         */
        private const val SCREEN_DELAY_MILLIES = 1000


        /**
         * Use this factory method to create a new instance of this fragment.
         *
         * @return A new instance of fragment UploadSuccessFrag.
         */
        fun newInstance(
                pDocumentType: DocumentType,
                pDocIssueCountry: Country,
                pRegion: String?,
                pIsFrontSide: Boolean
        ): UploadSuccessFrag {
            val fragment = UploadSuccessFrag()
            val args = Bundle()
            args.putString(EXTRA_KEY_TYPE, pDocumentType.id)
            // Non-null, since onCreate reads it back as a Country and onDelayFinish needs one.
            args.putSerializable(EXTRA_KEY_ISSUE_COUNTRY, pDocIssueCountry)
            args.putString(EXTRA_KEY_DOC_ISSUE_REGION, pRegion)
            args.putBoolean(EXTRA_KEY_FRONT_SIDE, pIsFrontSide)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Both lateinit fields are filled in onCreate from the arguments and are read only by the
     * delayed runnable.
     */
    private lateinit var mDocType: DocumentType
    private lateinit var mDocIssueCountry: Country
    private var mRegion: String? = null
    private var mIsFrontSide = false

    interface OnActionListener {
        fun onDelayFinish(
                pDocType: DocumentType,
                pDocIssueCountry: Country,
                pRegion: String?,
                isFrontSide: Boolean
        )
    }

    /**
     * Resolved on every access by casting kycActivity. A null activity gives null and the runnable
     * then does nothing, while a non-null activity that does not implement OnActionListener makes
     * the cast throw.
     */
    private val mOnActionListener: OnActionListener?
        get() = kycActivity as OnActionListener?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireArguments().apply {
            // Throws if the stored id does not map to a DocumentType, since a null result from
            // fromId is forced with !!.
            mDocType = DocumentType.fromId(getString(EXTRA_KEY_TYPE))!!
            mDocIssueCountry = getSerializable(EXTRA_KEY_ISSUE_COUNTRY) as Country
            mRegion = getString(EXTRA_KEY_DOC_ISSUE_REGION)
            mIsFrontSide = getBoolean(EXTRA_KEY_FRONT_SIDE)
        }
    }

    override fun backPressAllowed(): Boolean = false

    private var mHandler: Handler? = null
    /**
     * Kept in a field so that onDestroyView removes the same instance that onViewCreated posted.
     */
    private val mRunnable = object : Runnable {
        override fun run() {
            mOnActionListener
                    ?.onDelayFinish(mDocType, mDocIssueCountry, mRegion, mIsFrontSide)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.inner_title_tv_upload_success_frag).apply {
            text = requireContext().getString(R.string.label_upload_successful)
        }
        // Handler() binds to the looper of the calling thread, the main thread for onViewCreated,
        // so the callback runs on the UI thread. If the view is created at time t, onDelayFinish
        // fires near t + 1000 ms unless onDestroyView runs first; each new view posts a fresh
        // delay.
        mHandler = Handler()
        mHandler!!.postDelayed(mRunnable, SCREEN_DELAY_MILLIES.toLong())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the pending runnable stops onDelayFinish from firing after the view is gone,
        // for example when the fragment is removed before the second has passed.
        if (mHandler != null) {
            mHandler!!.removeCallbacks(mRunnable)
            mHandler = null
        }
    }
}
