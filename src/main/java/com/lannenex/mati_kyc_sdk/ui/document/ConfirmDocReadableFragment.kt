/*
 * Shows the just-captured document photo and asks the user whether its text is readable, then
 * passes the answer to the hosting activity. newInstance packs the document type id, issuing
 * country, optional region, photo path and side flag into the fragment arguments. onCreate and the
 * lazy path property read those arguments back, so the fragment must be created through
 * newInstance. On confirm, the photo's size is checked before the host is told to continue; on
 * decline, the host is asked for a retake.
 */
package com.lannenex.mati_kyc_sdk.ui.document

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.models.Country
import com.lannenex.mati_kyc_sdk.models.DocumentType
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment

import java.io.File

class ConfirmDocReadableFragment : KYCBaseFragment(R.layout.fragment_confirm_doc_readable) {
    private lateinit var mDocType: DocumentType
    private lateinit var mDocIssueCountry: Country
    private var mRegion: String? = null
    /**
     * Read from the arguments on first access; the !! means a photo path must have been passed to
     * newInstance, or the first use throws.
     */
    private val mPhotoPath by lazy { requireArguments().getString(EXTRA_KEY_PHOTO_PATH)!! }
    private var mIsFrontSide: Boolean = false

    /**
     * Resolved on every access by casting the host activity, so it is null when kycActivity is
     * null, and the click handlers below then do nothing.
     */
    val mOnActionListener: OnActionListener?
        get() = kycActivity as OnActionListener?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The type travels as its id string and is mapped back with DocumentType.fromId; the !!
        // makes a null result fail here, at creation, rather than at confirm time.
        mDocType =
            requireArguments().getString(EXTRA_KEY_DOC_TYPE).let { DocumentType.fromId(it) }!!
        // The cast to a non-null Country requires that a country was passed to newInstance, even
        // though that parameter accepts null.
        mDocIssueCountry = requireArguments().getSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY) as Country
        mRegion = requireArguments().getString(EXTRA_KEY_DOC_ISSUE_REGION)
        mIsFrontSide = requireArguments().getBoolean(EXTRA_KEY_FRONT_SIDE)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val documentImageView =
            view.findViewById<ImageView>(R.id.main_iv_confirt_doc_readable_frag)
        val primaryActionTV =
            view.findViewById<TextView>(R.id.action_primary)
        val secondaryActionLL =
            view.findViewById<LinearLayout>(R.id.action_secondary)
        val secondaryActionText =
            view.findViewById<TextView>(R.id.action_secondary_text)
        val titleText =
            view.findViewById<TextView>(R.id.title_tv_confirm)


        titleText.text = requireContext().getString(R.string.label_is_photo_clear)
        primaryActionTV.text = requireContext().getString(R.string.label_yes_picture_is_clear)
        secondaryActionText.text = requireContext().getString(R.string.label_no_retake)

        primaryActionTV.setOnClickListener {
            mOnActionListener?.let {

                // Integer division truncates to whole megabytes: 16,500,000 bytes gives 16,113 KB
                // and then 15 MB, which passes, while 16,777,216 bytes gives exactly 16 and is
                // rejected. File.length() returns 0 for a missing file, so such a file passes this
                // check.
                val fileMegaBytes = File(mPhotoPath).length() / 1024 / 1024

                if (fileMegaBytes > 15) {
                    // An oversized photo is reported with the code "413" and an empty message
                    // instead of being confirmed; DocUploadErrorFrag maps that same code to its
                    // large-image screen.
                    mOnActionListener!!.onDocUploadErrorSize("413", "")
                } else {
                    mOnActionListener!!.onConfirmDocTextReadable(
                        mDocType,
                        mDocIssueCountry,
                        mRegion,
                        mPhotoPath,
                        mIsFrontSide
                    )
                }

            }
        }

        secondaryActionLL.setOnClickListener {
            mOnActionListener?.let {
                mOnActionListener!!.onRetakePhotoRequested()
            }
        }


        setUpMainActionButton(primaryActionTV)

        // createFromPath decodes the file on the calling (main) thread and returns null if it
        // cannot be decoded, in which case the image view is simply cleared.
        val drawable = Drawable.createFromPath(mPhotoPath)

        documentImageView.setImageDrawable(drawable)
    }


    override fun backPressAllowed(): Boolean {
        return true
    }

    companion object {

        private const val EXTRA_KEY_PHOTO_PATH = "EXTRA_KEY_PHOTO_PATH"
        private const val EXTRA_KEY_DOC_TYPE = "EXTRA_KEY_DOC_TYPE"
        private const val EXTRA_KEY_DOC_ISSUE_COUNTRY = "EXTRA_KEY_DOC_ISSUE_COUNTRY"
        private const val EXTRA_KEY_DOC_ISSUE_REGION = "EXTRA_KEY_DOC_ISSUE_REGION"
        private const val EXTRA_KEY_FRONT_SIDE = "EXTRA_KEY_FRONT_SIDE"

        /**
         * Builds the only argument layout that onCreate and mPhotoPath understand. The region may
         * be null, but a null path or country is stored as given and only fails later, when it is
         * read.
         */
        fun newInstance(
            pDocType: DocumentType,
            pDocIssueCountry: Country?,
            pRegion: String?,
            pPath: String?,
            pIsFrontSide: Boolean
        ): ConfirmDocReadableFragment {
            val fragment = ConfirmDocReadableFragment()
            val args = Bundle()
            args.putString(EXTRA_KEY_DOC_TYPE, pDocType.id)
            args.putSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY, pDocIssueCountry)
            args.putString(EXTRA_KEY_DOC_ISSUE_REGION, pRegion)
            args.putString(EXTRA_KEY_PHOTO_PATH, pPath)
            args.putBoolean(EXTRA_KEY_FRONT_SIDE, pIsFrontSide)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Implemented by the hosting activity; each button tap fires at most one callback, chosen by
     * which button was pressed and, for confirm, by the size check.
     */
    interface OnActionListener {

        fun onRetakePhotoRequested()

        fun onDocUploadErrorSize(
            pErrorCode: String,
            pErrorMessage: String
        )

        fun onConfirmDocTextReadable(
            pDocType: DocumentType,
            pDocIssueCountry: Country,
            pRegion: String?,
            pPath: String,
            pIsFrontSide: Boolean
        )
    }
}
