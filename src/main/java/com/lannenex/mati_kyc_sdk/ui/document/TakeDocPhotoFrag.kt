/*
 * Shows a camera screen for photographing one side of an identity document and also lets the user
 * pick an image or PDF from storage instead. `newInstance` stores the document type, issuing
 * country, region and side in the arguments, and `onCreate` copies them into fields that go with
 * every callback to the host activity, which is reached through `OnActionListener`. Picked files
 * and photos from the system camera come back through `onActivityResult` into `retrieveImage`,
 * which turns a PDF's first page into a JPEG first. A handler hides the document hint image three
 * seconds after the view is created, and `onDestroyView` cancels that callback if it is still
 * waiting.
 */
package com.lannenex.mati_kyc_sdk.ui.document

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.models.Country
import com.lannenex.mati_kyc_sdk.models.DocumentType
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseCameraFragment
import com.lannenex.mati_kyc_sdk.ui.media.getImagePath
import com.lannenex.mati_kyc_sdk.ui.media.rotateAndScaleDown
import com.lannenex.mati_kyc_sdk.ui.utils.FileUtils
import com.lannenex.mati_kyc_sdk.ui.utils.findView
import com.lannenex.mati_kyc_sdk.ui.utils.MatiFileProvider

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class TakeDocPhotoFrag : KYCBaseCameraFragment(R.layout.frag_take_doc_photo), DocumentInterface {

    /**
     * Holds the default only until `onCreate` overwrites it from the arguments; the private setter
     * means only this fragment changes it.
     */
    override var documentType: DocumentType = DocumentType.NATIONAL_ID
        private set
    /**
     * Set in `onCreate`. A null country given to `newInstance` makes the cast there throw, so
     * callers must pass a real one.
     */
    private lateinit var mDocIssueCountry: Country
    private var mRegion: String? = null
    /**
     * Recomputed on each access. It is null when the fragment has no activity, and it throws
     * `ClassCastException` if the activity does not implement `OnActionListener`.
     */
    private val mOnActionListener: OnActionListener?
        get() = kycActivity as OnActionListener?
    private var mIsFrontSide: Boolean = false

    // Evaluated on each use, so it follows the side read from the arguments
    override val pictureName: String
        get() = if (mIsFrontSide) "docFront" else "docBack"
    /**
     * Non-null only between posting in `onViewCreated` and the runnable running, so
     * `onDestroyView` has a pending callback to remove only during that window.
     */
    private var mHandler: Handler? = null

    // Hides the document hint image
    private val runnable = Runnable {
        findView<ImageView>(R.id.main_iv_take_doc_photo_frag).visibility = View.INVISIBLE
        // Clears the handler so `onDestroyView` does not try to remove a callback that has already
        // run.
        mHandler = null
    }

    /**
     * Documents are shot with the rear camera.
     */
    override fun useFrontCamera(): Boolean = false

    override fun backPressAllowed(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // Throws if the type id is missing or `fromId` does not recognise it.
        documentType = DocumentType.fromId(args.getString(EXTRA_KEY_TYPE))!!
        mDocIssueCountry = args.getSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY) as Country
        mRegion = args.getString(EXTRA_KEY_DOC_ISSUE_REGION)
        mIsFrontSide = args.getBoolean(EXTRA_KEY_FRONT_SIDE)
    }

    /**
     * Re-enables the user actions that the capture button disabled. If the fragment is detached,
     * nothing is re-enabled and the listener is not told.
     */
    override fun onPictureReady(pPath: String) {
        val activity = kycActivity ?: return
        activity.enableUserActions()
        activity.dismissProgressDialog()

        mOnActionListener?.onDocumentPhotoTaken(
            documentType,
            mDocIssueCountry,
            mRegion,
            pPath,
            mIsFrontSide
        )
    }

    /**
     * Falls back to the system camera app, which writes its photo to the "external" image path
     * through a FileProvider with authority "<package>.provider".
     */
    override fun onFailed() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(
            MediaStore.EXTRA_OUTPUT, MatiFileProvider.getUriForFile(
                requireContext(),
                requireContext().applicationContext.getPackageName() + ".provider",
                File(requireContext().getImagePath("external"))
            )
        )

        // The `REQUEST_IMAGE_CAPTURE` branch of `onActivityResult` later reads that same
        // "external" path.
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val infoTV = view.findViewById<TextView>(R.id.label_info_take_doc_photo_frag)
        setupInfoLabel(infoTV)

        view.findViewById<ImageView>(R.id.action_capture)
            .setOnClickListener {
                val activity = kycActivity
                    ?: return@setOnClickListener
                // Input stays disabled until `onPictureReady` turns it back on.
                activity.disableUserActions()

                takePhoto()
            }
        view.findViewById<ImageView>(R.id.action_gallery)
            .setOnClickListener {
                pickImage()
            }

        // A `when` used as a value with no `else` must cover every `DocumentType`, so adding a
        // constant to the enum requires a new branch here.
        val popUpImage = when (documentType) {
            DocumentType.DRIVING_LICENSE ->
                if (mIsFrontSide) R.drawable.ic_dl_camera else R.drawable.ic_dl_camera_back

            DocumentType.NATIONAL_ID ->
                if (mIsFrontSide) R.drawable.ic_dl_camera else R.drawable.ic_nl_camera_back

            DocumentType.PASSPORT -> R.drawable.ic_passport_camera
            DocumentType.PROOF_OF_RESIDENCY -> R.drawable.ic_por_camera
        }

        findView<ImageView>(R.id.main_iv_take_doc_photo_frag)
            .setImageResource(popUpImage)

        // Bound to the looper of the thread running `onViewCreated`, so the runnable runs on the
        // main thread.
        mHandler = Handler()
        mHandler!!.postDelayed(runnable, DOCUMENT_IMAGE_AUTO_HIDE_DELAY.toLong())
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Stops the hide callback from touching the view after it has been destroyed.
        mHandler?.removeCallbacks(runnable)
    }

    interface OnActionListener {
        fun onDocumentPhotoTaken(
            pDocType: DocumentType,
            pDocIssueCountry: Country,
            pRegion: String?,
            pPath: String,
            pIsFrontSide: Boolean
        )

        fun onDocPhotoPicked(
            pDocType: DocumentType,
            pDocIssueCountry: Country,
            pRegion: String?,
            pFilePath: String,
            pIsFrontSide: Boolean
        )

        fun onDocumentPhotoFailed(pDocType: DocumentType, pIsFrontSide: Boolean)
    }

    /**
     * Does nothing when the fragment has no context. Without the storage permission it asks for
     * it, and `onRequestPermissionsResult` calls this method again once the permission is granted.
     */
    private fun pickImage() {
        var context: Context? = context
        if (context != null) {
            if (hasExternalStoragePermissions(context)) {
                // API 23 and above use the document picker, and older versions use `GET_CONTENT`.
                var intent = Intent(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Intent.ACTION_OPEN_DOCUMENT else Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"

                // The base type is images, and this extra widens the accepted types so PDFs can be
                // chosen too.
                intent.putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf(
                        "application/pdf",
                        "image/*"
                    )
                )

                startActivityForResult(intent, REQUEST_IMAGE_PICK)
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    EXTERNAL_STORAGE_PERMISSION_REQUEST
                )
            }
        }
    }

    private fun hasExternalStoragePermissions(pContext: Context): Boolean {
        var hasPermission = true  // There's no permission dialog below API 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission =
                ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
        }
        return hasPermission
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only one permission is requested, so only the first result is checked. A denial does
        // nothing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == EXTERNAL_STORAGE_PERMISSION_REQUEST) pickImage()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Cancelled results, and results arriving after the fragment has lost its context, are
        // ignored.
        if (resultCode == Activity.RESULT_OK && context != null) {
            when (requestCode) {
                REQUEST_IMAGE_PICK -> {
                    if (data != null && data.data != null)
                        // `FileUtils` turns the returned content Uri into a file path. A null path
                        // is dropped inside `retrieveImage`.
                        retrieveImage(FileUtils.getPath(requireContext(), data.data!!))
                }

                REQUEST_IMAGE_CAPTURE -> {
                    // Reads the file the camera app wrote for `onFailed`, then stores a rotated,
                    // scaled copy under a name based on the document type id and passes that
                    // result on.
                    val currentPath = requireContext().getImagePath("external")
                    val newPath =
                        requireContext().getImagePath(this.documentType.id)
                    retrieveImage(
                        rotateAndScaleDown(currentPath, newPath))
                }
            }
        }
    }

    /**
     * A null path returns silently. The extension is taken from the last dot, so "/a/id.pdf" gives
     * ".pdf" and a name with no dot gives "". The comparison is case-sensitive, so ".PDF" is
     * treated as an image.
     */
    private fun retrieveImage(currentPath: String?) {
        if (currentPath == null) return
        var filePath: String? = currentPath
        val file = File(currentPath)

        val extension = currentPath.lastIndexOf(".").let { if (it >= 0) currentPath.substring(it) else "" }
        if (extension == ".pdf") {
            filePath = convertPdfToImage(currentPath)
        }

        // Existence is checked on the original file. The listener gets the JPEG path for a PDF,
        // and nothing at all if the conversion returned null.
        if (filePath != null && file.exists() && mOnActionListener != null) {
            mOnActionListener
                ?.onDocPhotoPicked(documentType, mDocIssueCountry, mRegion, filePath, mIsFrontSide)
        }
    }

    @Throws(IOException::class)
    private fun convertPdfToImage(pathToFile: String): String? {
        var fd: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        var pdfPage: PdfRenderer.Page? = null
        var out: FileOutputStream? = null
        try {
            fd = getSeekableFileDescriptor(pathToFile)
            renderer = PdfRenderer(fd!!)
            pdfPage = renderer.openPage(0)
            // PDF page sizes are in points (1/72 inch); scale them to the screen density
            val bmInputPdf = Bitmap.createBitmap(
                pdfPage.width * (resources.displayMetrics.densityDpi / 72),
                pdfPage.height * (resources.displayMetrics.densityDpi / 72),
                Bitmap.Config.ARGB_8888
            )
            // JPEG has no alpha channel, so the page is drawn onto an opaque white background.
            bmInputPdf.eraseColor(Color.WHITE)
            pdfPage.render(bmInputPdf, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

            // The name has one-second resolution, so two conversions within the same second write
            // to the same file.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val newPathFile = "${requireContext().filesDir.absolutePath}/${timeStamp}_pdf.jpg"
            out = FileOutputStream(newPathFile)
            // Quality 80 out of 100.
            bmInputPdf.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.flush()
            out.close()

            return newPathFile
        } catch (whatever: Exception) {
            return null
        } finally {
            out?.close()
            pdfPage?.close()
            // The renderer closes its descriptor; without a renderer the descriptor is closed here.
            if (renderer != null) renderer.close() else fd?.close()
        }
    }

    /**
     * Returns null when the file cannot be opened. The caller's `!!` then throws, which
     * `convertPdfToImage` catches and turns into null.
     */
    private fun getSeekableFileDescriptor(pathToFile: String): ParcelFileDescriptor? {
        var fd: ParcelFileDescriptor? = null
        try {
            fd = ParcelFileDescriptor.open(File(pathToFile), ParcelFileDescriptor.MODE_READ_ONLY)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return fd
    }

    /**
     * Builds the text from the side (shown only for driving licences and national IDs), the
     * document title, and then the issuing country, followed by ", region" when a region is set.
     */
    private fun setupInfoLabel(infoTV: TextView) {
        var infoLabel = """
            ${
            if ((documentType == DocumentType.DRIVING_LICENSE || documentType == DocumentType.NATIONAL_ID)) String.format(
                "%s\n",
                requireContext().getString(if (mIsFrontSide) R.string.label_front_side else R.string.label_back_side)
            ) else ""
        }${requireContext().getString(documentType.titleRes)}
            
            """.trimIndent()

        // A null or empty region shows the country name alone.
        infoLabel += if (mRegion != null && mRegion != "")
            String.format("%s, %s", mDocIssueCountry.name, mRegion)
        else
            String.format("%s", mDocIssueCountry.name)

        infoTV.text = infoLabel
    }

    /**
     * Argument keys shared by `newInstance` and `onCreate`; both must use the same key for each
     * value.
     */
    companion object {
        private val EXTRA_KEY_FRONT_SIDE: String = "EXTRA_KEY_FRONT_SIDE"
        private val EXTRA_KEY_DOC_ISSUE_COUNTRY: String = "EXTRA_KEY_DOC_ISSUE_COUNTRY"
        private val EXTRA_KEY_DOC_ISSUE_REGION: String = "EXTRA_KEY_DOC_ISSUE_REGION"
        private val EXTRA_KEY_TYPE: String = "EXTRA_KEY_TYPE"
        /**
         * Request codes tell apart the permission request, the gallery pick and the camera-app
         * capture in the result callbacks.
         */
        private const val EXTERNAL_STORAGE_PERMISSION_REQUEST = 1
        private val REQUEST_IMAGE_PICK = 10002
        private val REQUEST_IMAGE_CAPTURE = 10003

        /**
         * Milliseconds before the hint image is hidden.
         */
        private const val DOCUMENT_IMAGE_AUTO_HIDE_DELAY = 3000

        /**
         * The side flag selects the front or back hint image, the label text and the
         * `pictureName`.
         */
        fun newInstance(
            pDocumentType: DocumentType,
            pDocIssueCountry: Country?,
            pRegion: String?,
            pIsFrontSide: Boolean
        ): TakeDocPhotoFrag {
            val frag = TakeDocPhotoFrag()
            val bundle = Bundle()
            bundle.putString(EXTRA_KEY_TYPE, pDocumentType.id)
            bundle.putSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY, pDocIssueCountry)
            bundle.putString(EXTRA_KEY_DOC_ISSUE_REGION, pRegion)
            bundle.putBoolean(EXTRA_KEY_FRONT_SIDE, pIsFrontSide)
            frag.arguments = bundle
            return frag
        }
    }
}
