/*
 * Shows the photo of one side of an identity document and lets the user either confirm it or
 * retake it. newInstance packs the document type (as its id), issuing country, region, image path
 * and side flag into the fragment arguments. onCreate unpacks them into fields before any view
 * exists. onViewCreated wires both buttons to the host activity through OnActionListener and
 * decodes a downsampled copy of the image for display. Confirming first checks the file size and
 * reports an error for an oversized file instead of passing the stored values back.
 */
package com.lannenex.mati_kyc_sdk.ui.document

import android.graphics.Bitmap
import android.graphics.BitmapFactory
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

class DocumentInfoFragment : KYCBaseFragment(R.layout.frag_document_info) {

    private lateinit var mDocumentType: DocumentType
    private lateinit var mDocIssueCountry: Country
    private var mRegion: String? = null
    private lateinit var mFilePath: String
    private var mIsFrontSide = false

    /**
     * Read from kycActivity on each access. If that is null, the buttons do nothing; if the host
     * does not implement the interface, the cast throws on the first click.
     */
    private val mOnActionListener: OnActionListener?
        get() = kycActivity as OnActionListener?

    interface OnActionListener {
        fun onDocumentProcessingConfirmed(
            pDocType: DocumentType, pDocIssueCountry: Country, pRegion: String?,
            pPath: String, pIsFrontSide: Boolean
        )

        fun onDocumentProcessingRejected()

        fun onDocUploadErrorSize(pErrorCode: String, pErrorMessage: String)
    }

    companion object {
        private const val EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE"
        private const val EXTRA_KEY_DOC_ISSUE_COUNTRY = "EXTRA_KEY_DOC_ISSUE_COUNTRY"
        private const val EXTRA_KEY_DOC_ISSUE_REGION = "EXTRA_KEY_DOC_ISSUE_REGION"
        private const val EXTRA_KEY_PHOTO_PATH = "EXTRA_KEY_PHOTO_PATH"
        private const val EXTRA_KEY_FRONT_SIDE = "EXTRA_KEY_FRONT_SIDE"

        /**
         * Country and path accept null here, but onCreate casts the country to a non-null Country
         * and applies !! to the path, so both must be present.
         */
        fun newInstance(
            pDocType: DocumentType, pDocIssueCountry: Country?, pRegion: String?,
            pFilePath: String?, pIsFrontSide: Boolean
        ): DocumentInfoFragment {
            val frag = DocumentInfoFragment()
            val args = Bundle()
            args.putString(EXTRA_KEY_TYPE, pDocType.id)
            args.putSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY, pDocIssueCountry)
            args.putString(EXTRA_KEY_DOC_ISSUE_REGION, pRegion)
            args.putString(EXTRA_KEY_PHOTO_PATH, pFilePath)
            args.putBoolean(EXTRA_KEY_FRONT_SIDE, pIsFrontSide)
            frag.arguments = args
            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The type travels as its id, and an id that fromId cannot resolve makes this !! throw.
        mDocumentType = DocumentType.fromId(requireArguments().getString(EXTRA_KEY_TYPE))!!
        mDocIssueCountry = requireArguments().getSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY) as Country
        mRegion = requireArguments().getString(EXTRA_KEY_DOC_ISSUE_REGION)

        mFilePath = requireArguments().getString(EXTRA_KEY_PHOTO_PATH)!!
        mIsFrontSide = requireArguments().getBoolean(EXTRA_KEY_FRONT_SIDE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val documentImageView: ImageView = view.findViewById(R.id.main_iv_doc_info_frag)

        val actionTV: TextView = view.findViewById(R.id.action_primary)
        val secondaryActionLL: LinearLayout = view.findViewById(R.id.action_secondary)
        val secondaryActionText: TextView = view.findViewById(R.id.action_secondary_text)

        actionTV.text = requireContext().getString(R.string.label_yes_picture_is_clear)
        secondaryActionText.text = requireContext().getString(R.string.label_no_retake)

        setUpMainActionButton(actionTV)

        actionTV.setOnClickListener {
            mOnActionListener?.let {
                // Integer division truncates to whole mebibytes: a 15.9 MiB file gives 15 and is
                // accepted, so only files of 16 MiB and more are refused.
                val fileSizeInMB: Long = File(mFilePath).length() / 1024 / 1024
                if (fileSizeInMB > 15) {
                    // Reports code 413 with an empty message, and the confirm callback is not
                    // called in this case.
                    it.onDocUploadErrorSize("413","")
                } else {
                    it.onDocumentProcessingConfirmed(
                        mDocumentType, mDocIssueCountry, mRegion, mFilePath, mIsFrontSide
                    )
                }
            }
        }
        secondaryActionLL.setOnClickListener { mOnActionListener?.onDocumentProcessingRejected() }

        // load bitmap for user document image
        val justBounds = BitmapFactory.Options()
        // This first pass fills only outWidth and outHeight, without allocating pixels.
        justBounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(mFilePath, justBounds) // only fill out bound info
        val options = BitmapFactory.Options()
        // Integer division by 2048: a 6000 px wide image gives 2, halving each side. Anything
        // narrower than 2048 px gives 0, which the decoder treats as 1, and a value that is not a
        // power of two, such as 3, is rounded down to 2.
        options.inSampleSize =
            justBounds.outWidth / 2048 // downsample to about 2048 px width
        options.inPreferredConfig = Bitmap.Config.ARGB_8888

        // Decodes the same path a second time. If the file cannot be decoded, the result is null
        // and the view shows no image.
        val userBitmap = BitmapFactory.decodeFile(mFilePath, options)
        documentImageView.setImageBitmap(userBitmap)
    }

    override fun backPressAllowed(): Boolean {
        return true
    }
}
