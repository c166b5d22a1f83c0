/*
 * Shows proof-of-residence hints for the chosen document type, country and optional region, and
 * lets the user either start a camera capture or attach an existing image or PDF. newInstance
 * packs the arguments into a Bundle, and the lazy properties read them back. Both outcomes are
 * reported to the hosting activity through DocumentHintFragment.OnActionListener. Attaching runs
 * pickImage, which opens a document picker when read permission is held and otherwise requests it,
 * and onRequestPermissionsResult retries pickImage once the permission is granted.
 * onActivityResult turns the picked Uri into a path for retrieveImage, which renders the first
 * page of a PDF to a JPEG in the app's files directory before reporting the path.
 */
package com.lannenex.mati_kyc_sdk.ui.document

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.models.Country
import com.lannenex.mati_kyc_sdk.models.DocumentType
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment
import com.lannenex.mati_kyc_sdk.ui.utils.FileUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class ProofOfResidenceHintFragment: KYCBaseFragment(R.layout.fragment_document_por_hint) {

    /**
     * Lazy, so the arguments are read only on first use, after they have been set. The !! throws
     * if DocumentType.fromId returns null for the stored id.
     */
    private val mDocumentType: DocumentType by lazy {
        DocumentType.fromId(requireArguments().getString(EXTRA_KEY_TYPE))!!
    }

    private val mDocIssueCountry: Country by lazy {
        // Reads back the serialized Country that newInstance stored.
        requireArguments().getSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY) as Country
    }

    /**
     * A null or empty region means onViewCreated shows only the country name.
     */
    private val mRegion: String? by lazy {
        requireArguments().getString(EXTRA_KEY_DOC_ISSUE_REGION)
    }

    /**
     * Defaults to true through newInstance, and also decides whether backPressAllowed permits
     * leaving this screen.
     */
    private val mIsFrontSide: Boolean by lazy {
        requireArguments().getBoolean(EXTRA_KEY_FRONT_SIDE)
    }

    /**
     * Evaluated on every access. A null kycActivity yields null, so the ?. calls below do nothing,
     * while a host that does not implement the listener makes the cast throw.
     */
    private val mOnActionListener: DocumentHintFragment.OnActionListener?
        get() = kycActivity as DocumentHintFragment.OnActionListener?

    companion object {
        // The same code is used by both permission requests, so any grant that reaches
        // onRequestPermissionsResult here leads to pickImage.
        private const val EXTERNAL_STORAGE_PERMISSION_REQUEST = 1
        // onActivityResult matches this code to recognise the picker's result.
        private const val REQUEST_IMAGE_PICK = 10002

        private const val EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE"
        private const val EXTRA_KEY_DOC_ISSUE_COUNTRY = "EXTRA_KEY_DOC_ISSUE_COUNTRY"
        private const val EXTRA_KEY_DOC_ISSUE_REGION = "EXTRA_KEY_DOC_ISSUE_REGION"
        private const val EXTRA_KEY_FRONT_SIDE = "EXTRA_KEY_FRONT_SIDE"

        @JvmStatic
        fun newInstance(
            pDocumentType: DocumentType,
            pDocIssueCountry: Country? = null,
            pRegion: String? = null,
            pIsFrontSide: Boolean = true
        ): ProofOfResidenceHintFragment {
            // All values go into the arguments Bundle so that they survive when the system
            // re-creates the fragment.
            val fragment = ProofOfResidenceHintFragment()
            val extras = Bundle()
            extras.putString(EXTRA_KEY_TYPE, pDocumentType.id)
            extras.putSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY, pDocIssueCountry)
            extras.putString(EXTRA_KEY_DOC_ISSUE_REGION, pRegion)
            extras.putBoolean(EXTRA_KEY_FRONT_SIDE, pIsFrontSide)
            fragment.arguments = extras
            return fragment
        }
    }

    /**
     * Returns null after printing the stack trace when the file cannot be opened.
     * convertPdfToImage treats null as nothing to render and keeps the original path.
     */
    private fun getSeekableFileDescriptor(file: File): ParcelFileDescriptor? {
        var pfd: ParcelFileDescriptor? = null
        try {
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return pfd
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Ensure Permissions
        val permissionsNeeded: MutableList<String> = ArrayList()
        // The request is made through the activity, so its result is delivered to the activity's
        // callback rather than to this fragment's.
        permissionsNeeded.add(WRITE_EXTERNAL_STORAGE)
        ActivityCompat
            .requestPermissions(kycActivity!!, permissionsNeeded.toTypedArray(), EXTERNAL_STORAGE_PERMISSION_REQUEST)

        val mainIV = view.findViewById<ImageView>(R.id.main_iv_document_hint_frag)
        val secondaryActionImage = view.findViewById<ImageView>(R.id.action_secondary_image)
        val primaryActionLL = view.findViewById<LinearLayout>(R.id.action_primary)
        val secondaryActionLL = view.findViewById<LinearLayout>(R.id.action_secondary)
        val primaryActionText = view.findViewById<TextView>(R.id.action_primary_text)
        val secondaryActionText = view.findViewById<TextView>(R.id.action_secondary_text)
        val countryText = view.findViewById<TextView>(R.id.inner_title_tv_document_hint_frag_country)
        val innerTitleTV = view
            .findViewById<TextView>(R.id.inner_title_tv_document_hint_frag)

        primaryActionText.text = requireContext().getString(R.string.label_take_photo)
        // Hands all four argument values to the host so it can start a camera capture.
        primaryActionLL.setOnClickListener {
            mOnActionListener?.onStartCapturingSelected(mDocumentType, mDocIssueCountry, mRegion, mIsFrontSide)
        }

        secondaryActionLL.setOnClickListener {
            pickImage()
        }

        setUpMainActionButtonLL(primaryActionLL, primaryActionText)

        val title = requireContext().getString(mDocumentType.titleRes)
        // For example, country name "Germany" with region "Bavaria" gives "Germany, Bavaria",
        // while a null or "" region gives just "Germany".
        val text = if (mRegion == null || mRegion == "") {
            String.format("%s", mDocIssueCountry.name)
        } else {
            String.format("%s, %s", mDocIssueCountry.name, mRegion)
        }

        countryText.text = text
        innerTitleTV.text = title

        val labelFirst = view.findViewById<TextView>(R.id.inner_label_first)
        val labelFirstDescription = view.findViewById<TextView>(R.id.inner_label_first_description)
        val labelSecond = view.findViewById<TextView>(R.id.inner_label_second)
        val labelThird = view.findViewById<TextView>(R.id.inner_label_third)
        val labelThirdDescription = view.findViewById<TextView>(R.id.inner_label_third_description)

        labelFirst.text = requireContext().getString(R.string.label_por_document_bills_title)
        labelFirstDescription.text = requireContext().getString(R.string.label_por_document_bills_descr)
        labelSecond.text = requireContext().getString(R.string.label_por_document_expired)
        labelThird.text = requireContext().getString(R.string.label_por_document_contains_title)
        labelThirdDescription.text = requireContext().getString(R.string.label_por_document_contains_descr)

        secondaryActionText.text = requireContext().getString(R.string.label_attach_file)
        secondaryActionImage.setImageResource(R.drawable.ic_attachfileicon)
        secondaryActionText.text = requireContext().getString(R.string.label_attach_file)

        mainIV.setImageResource(R.drawable.ic_proof_noborder)
    }

    /**
     * Tints each non-null start, top, end and bottom drawable with the current flow's color, and
     * does nothing when flow is null.
     */
    override fun setUpSecondaryActionButton(actionTV: TextView) {
        flow?.let { currentFlow ->
            val drawables = actionTV.compoundDrawablesRelative
            for (drawable in drawables) {
                // Unset compound drawable slots are null
                if (drawable != null) {
                    drawable.setColorFilter(currentFlow.color, PorterDuff.Mode.SRC_IN)
                }
            }
        }
    }

    /**
     * Back navigation is allowed only on the front-side screen.
     */
    override fun backPressAllowed(): Boolean {
        return mIsFrontSide
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first grant entry is checked. An empty result, for example from a cancelled
        // dialog, is ignored.
        if (grantResults.size <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return
        }
        when (requestCode) {
            EXTERNAL_STORAGE_PERMISSION_REQUEST -> pickImage()
        }
    }

    private fun hasExternalStoragePermissions(context: Context): Boolean {
        // Below API 23, permissions are granted at install time, so this is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat
            .checkSelfPermission(requireContext(), READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The pick is silently dropped on cancel, on a missing permission or Uri, on any exception
        // from FileUtils.getPath, or when it returns a null path.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == REQUEST_IMAGE_PICK) {
            if (!hasExternalStoragePermissions(requireContext())) {
                return
            }
            if (data == null || data.data == null) {
                return
            }
            val selectedImage = data.data!!
            val filePath: String?
            filePath = try {
                FileUtils.getPath(requireContext(), selectedImage)
            } catch (e: Exception) {
                return
            }
            filePath?.let { retrieveImage(it) }
        }
    }

    private fun retrieveImage(imagePath: String) {
        val context = context ?: return
        // The extension keeps its dot: "/x/bill.pdf" gives ".pdf", and a path without a dot gives
        // "".
        val extension = imagePath.lastIndexOf(".").let { if (it >= 0) imagePath.substring(it) else "" }
        var finalPath: String? = imagePath
        if (extension == ".pdf") {
            // A failed conversion is logged and turns into null, so nothing is reported to the
            // host.
            finalPath = try {
                convertPdfToImage(imagePath)
            } catch (e: IOException) {
                Log.e("ProofOfResidenceHint", "Unable to convert pdf file")
                null
            }
        }
        // Non-PDF paths are passed through unchanged.
        if (finalPath != null) {
            mOnActionListener?.onDocPhotoPicked(mDocumentType, mDocIssueCountry, mRegion, finalPath, mIsFrontSide)
        }
    }

    private fun pickImage() {
        val context = context ?: return
        if (hasExternalStoragePermissions(context)) {
            // ACTION_OPEN_DOCUMENT is used from API 23 onward, and ACTION_GET_CONTENT before that.
            val photoPickerIntent = Intent(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Intent.ACTION_OPEN_DOCUMENT else Intent.ACTION_GET_CONTENT
            )
            photoPickerIntent.type = "image/*"
            photoPickerIntent.putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf("application/pdf", "image/*")
            )
            startActivityForResult(photoPickerIntent, REQUEST_IMAGE_PICK)
        } else {
            // Uses the fragment's own requestPermissions so that the result comes back to
            // onRequestPermissionsResult in this class.
            requestPermissions(
                arrayOf<String>(READ_EXTERNAL_STORAGE),
                EXTERNAL_STORAGE_PERMISSION_REQUEST
            )
        }
    }

    @Throws(IOException::class)
    private fun convertPdfToImage(pathToFile: String): String? {
        // Starts as the input path, so a null Uri or a file that cannot be opened returns the path
        // unchanged.
        var newPathFile: String? = pathToFile
        val bitmap: Bitmap
        val myUri = Uri.parse(pathToFile)
        if (myUri != null) {
            val file = File(myUri.path)
            val fileDescriptor = getSeekableFileDescriptor(file)
            if (fileDescriptor != null) {
                val renderer = PdfRenderer(fileDescriptor)
                // Only the first page is rendered; any further pages are ignored.
                val page = renderer.openPage(0)
                // PDF page sizes are in points (1/72 inch) and are scaled by integer division. At
                // densityDpi 440, 440/72 = 6, so a 612x792 page becomes a 3672x4752 bitmap.
                val newWidth =
                    resources.displayMetrics.densityDpi / 72 * (page?.width ?: 0)
                val newHeight =
                    resources.displayMetrics.densityDpi / 72 * (page?.height ?: 0)
                bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)
                // Fills the bitmap with white first so that transparent page areas do not end up
                // black in the JPEG, which has no alpha channel.
                bitmap.eraseColor(Color.WHITE)
                page?.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // The timestamp has a resolution of one second, so two conversions within the same
                // second write to the same file.
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                newPathFile = requireContext().filesDir.absolutePath + "/" + timeStamp + "_pdf" + ".jpg"
                val os = FileOutputStream(newPathFile)
                // Compresses at JPEG quality 80. The stream is flushed and closed before the page
                // and renderer are released.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os)
                os.flush()
                os.close()
                page?.close()
                renderer.close()
            }
        }
        return newPathFile
    }
}
