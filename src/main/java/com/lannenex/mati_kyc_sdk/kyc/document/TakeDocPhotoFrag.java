/*
 * Camera screen for one side of an identity document that reports either a captured photo or an
 * image picked from storage to the host activity. newInstance packs type, issuing country, region,
 * identity id and side into the arguments. onCreate unpacks them into fields that each callback
 * later passes on unchanged. The overlay shows a side, type and country label, capture and gallery
 * buttons, and an outline image of the document that hides itself after three seconds. Capture
 * disables user actions and calls takePhoto, and onPictureReady re-enables them and forwards the
 * path; the gallery path runs through a storage permission check, a content picker and
 * onActivityResult before retrieveImage forwards the file path.
 */
package com.lannenex.mati_kyc_sdk.kyc.document;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseCameraFragment;
import com.lannenex.mati_kyc_sdk.models.Country;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.utils.FileUtils;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

import java.io.File;

public class TakeDocPhotoFrag extends KYCBaseCameraFragment implements DocumentInterface
{
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST = 1;
    /**
     * Request code for the picker intent, matched in onActivityResult.
     */
    private static final int REQUEST_IMAGE_PICK = 10002;

    /**
     * Milliseconds before the outline image is hidden: 3000, that is three seconds.
     */
    private static final int DOCUMENT_IMAGE_AUTO_HIDE_DELAY = 3000;

    private static final String EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE";
    private static final String EXTRA_KEY_DOC_ISSUE_COUNTRY = "EXTRA_KEY_DOC_ISSUE_COUNTRY";
    private static final String EXTRA_KEY_DOC_ISSUE_REGION = "EXTRA_KEY_DOC_ISSUE_REGION";
    private static final String EXTRA_KEY_DOC_IDENTITY_ID = "EXTRA_KEY_DOC_IDENTITY_ID";
    private static final String EXTRA_KEY_FRONT_SIDE = "EXTRA_KEY_FRONT_SIDE";

    /**
     * The default is replaced in onCreate by the type from the arguments.
     */
    private IdentityDocument.Type mDocumentType = IdentityDocument.Type.NATIONAL_ID;
    private Country mDocIssueCountry;
    private String mRegion;
    private String mDocIdentityId;
    private boolean mIsFrontSide;

    /**
     * Non-null while the hide task is pending; the runnable sets it to null after running, so
     * onDestroyView then has nothing to cancel.
     */
    private Handler mHandler;
    private OnActionListener mOnActionListener;
    private ImageView mMainIV;
    /**
     * Filesystem path resolved from the picked image's Uri and read by retrieveImage.
     */
    private String mCurrentPath;

    public static TakeDocPhotoFrag newInstance(IdentityDocument.Type pDocumentType,
                                               Country pDocIssueCountry,
                                               String pRegion,
                                               String pDocIdentityId,
                                               boolean pIsFrontSide)
    {
        TakeDocPhotoFrag fragment = new TakeDocPhotoFrag();
        Bundle bundle = new Bundle();

        // The type is stored by its id string and the country as a Serializable; region may be
        // null, and setupInfoLabel then shows the country alone.
        bundle.putString(EXTRA_KEY_TYPE, pDocumentType.getId());
        bundle.putSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY, pDocIssueCountry);
        bundle.putString(EXTRA_KEY_DOC_ISSUE_REGION, pRegion);
        bundle.putString(EXTRA_KEY_DOC_IDENTITY_ID, pDocIdentityId);
        bundle.putBoolean(EXTRA_KEY_FRONT_SIDE, pIsFrontSide);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The cast throws ClassCastException if the host activity does not implement
        // OnActionListener.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onDetach()
    {
        mOnActionListener = null;

        super.onDetach();
    }

    @Override
    protected boolean backPressAllowed()
    {
        return true;
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState()
    {
        return VerificationProgressBar.VerificationState.DOCUMENT;
    }

    @Override
    protected boolean isShowVerificationProgress()
    {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        assert args != null;

        mDocumentType = IdentityDocument.Type.fromId(args.getString(EXTRA_KEY_TYPE));
        mDocIssueCountry = (Country) args.getSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY);
        mRegion = args.getString(EXTRA_KEY_DOC_ISSUE_REGION);
        mDocIdentityId = args.getString(EXTRA_KEY_DOC_IDENTITY_ID);
        mIsFrontSide = args.getBoolean(EXTRA_KEY_FRONT_SIDE);
    }
    
    @Override
    public IdentityDocument.Type getDocumentType()
    {
        return mDocumentType;
    }

    @Override
    protected boolean useFrontCamera()
    {
        return false;
    }

    @Override
    protected String getPictureName()
    {
        // The picture name depends on the side, for example "docFront" for the front, so front and
        // back captures are named apart.
        return mIsFrontSide ? "docFront" : "docBack";
    }

    @Override
    protected void onPictureReady(String pPath)
    {
        // User actions that the capture click disabled are turned back on and the progress dialog
        // is dismissed even when pPath is null; only a non-null path is forwarded, together with
        // the stored arguments.
        final KYCActivity activity = getKYCActivity();
        if (activity == null) return;

        activity.enableUserActions();
        activity.dismissProgressDialog();

        if (pPath != null && mOnActionListener != null) {
            mOnActionListener.onDocumentPhotoTaken(mDocumentType, mDocIssueCountry, mRegion, mDocIdentityId, pPath, mIsFrontSide);
        }
    }

    @Nullable
    @Override
    public View onCreateOverlayView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frag_take_doc_photo, container, false);
        TextView infoTV = view.findViewById(R.id.label_info_take_doc_photo_frag);
        
        setupInfoLabel(infoTV);

        ImageView captureIV = view.findViewById(R.id.action_capture);
        captureIV.setOnClickListener(mCaptureClickListener);
        ImageView galleryIV = view.findViewById(R.id.action_gallery);
        galleryIV.setOnClickListener(mGalleryClickListener);

        mMainIV = view.findViewById(R.id.main_iv_take_doc_photo_frag);
        int drawableRes;

        // Picks the outline drawable: driving licence and national id have separate front and back
        // images, and passport has one image for both sides; any other type throws, so only these
        // three types work on this screen.
        switch (mDocumentType)
        {
            case DRIVING_LICENSE:
                drawableRes = mIsFrontSide ? R.drawable.ic_driving_license_front : R.drawable.ic_driving_license_back;
                break;
            case NATIONAL_ID:
                drawableRes = mIsFrontSide ? R.drawable.ic_national_id_front : R.drawable.ic_national_id_back;
                break;
            case PASSPORT:
                drawableRes = R.drawable.ic_passport;
                break;
            default:
                throw new IllegalArgumentException("Document type not supported for the screen.");
        }

        // The outline is loaded through Glide with both memory and disk caching turned off.
        Glide
                .with(view.getContext())
                .load(drawableRes)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(mMainIV);
        
        // The Handler is bound to the current thread's looper and runs the hide task once after
        // DOCUMENT_IMAGE_AUTO_HIDE_DELAY.
        mHandler = new Handler();
        mHandler.postDelayed(runnable, DOCUMENT_IMAGE_AUTO_HIDE_DELAY);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Removes a still-pending hide task so it cannot touch mMainIV after the view is gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    private View.OnClickListener mCaptureClickListener = new SingleClickListener()
    {
        @Override
        public void onSingleClick(View pView)
        {
            final KYCActivity activity = getKYCActivity();
            if (activity == null) return;

            // User actions are disabled before takePhoto; onPictureReady turns them back on.
            activity.disableUserActions();

            takePhoto();
        }
    };

    private View.OnClickListener mGalleryClickListener = new SingleClickListener()
    {
        @Override
        public void onSingleClick(View pView)
        {
            pickImage();
        }
    };

//============================================
// IMAGE PICKER
//============================================

    private void pickImage()
    {
        if (getContext() == null) {
            return;
        }

        // Without the permission it is requested and nothing opens; once it is granted,
        // onRequestPermissionsResult calls pickImage again, which then reaches the picker.
        if (!hasExternalStoragePermissions(getContext())) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_REQUEST);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_IMAGE_PICK);
        }
    }

    private boolean hasExternalStoragePermissions(Context context) {
        // Below Android 6.0 (API 23) permissions are granted at install, so the check passes; from
        // API 23 on, the runtime grant for READ_EXTERNAL_STORAGE is checked.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is read, since a single permission is requested; a denial does
        // nothing further.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == EXTERNAL_STORAGE_PERMISSION_REQUEST) {
            pickImage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and a fragment without a context are ignored.
        if (resultCode != Activity.RESULT_OK || getContext() == null) {
            return;
        }

        if (requestCode == REQUEST_IMAGE_PICK) {
            // The permission is checked again before the path is read; without it a toast asks the
            // user to enable it and nothing is forwarded.
            if (!hasExternalStoragePermissions(getContext())) {
                Toast.makeText(getContext(), "Please turn on storage permission", Toast.LENGTH_LONG).show();
                return;
            }

            if (data == null || data.getData() == null) {
                Toast.makeText(getContext(), "Unsupported content", Toast.LENGTH_LONG).show();
                return;
            }

            Uri uri = data.getData();
            // FileUtils turns the content Uri into a file path; retrieveImage reports a null
            // result as a file error.
            mCurrentPath = FileUtils.getPath(getContext(), uri);
        }

        retrieveImage();
    }

    private void retrieveImage() {

        if (getContext() == null) {
            return;
        }

        // The File is built only for a non-null path, and the null check in the condition below
        // short-circuits, so exists() is never called on a null file.
        File file = null;
        if (mCurrentPath != null) {
            file = new File(mCurrentPath);
        }

        if (mCurrentPath == null || !file.exists()) {
            Toast.makeText(getContext(), "File error", Toast.LENGTH_SHORT).show();
        } else {
            if (mOnActionListener != null) {
                mOnActionListener.onDocPhotoPicked(mDocumentType, mDocIssueCountry, mRegion, mDocIdentityId, mCurrentPath, mIsFrontSide);
            }
        }
    }

    /**
     * Hides the outline image and clears mHandler, marking the delayed task as done.
     */
    private Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            mMainIV.setVisibility(View.INVISIBLE);
            mHandler = null;
        }
    };

    /**
     * Builds a label with an optional side line, then the type title, then the country with an
     * optional region; for a national id front with region set, it gives the front side text, a
     * line break, the national id title, a line break, then "country, region", while a passport
     * without region gives only the title and country lines.
     */
    private void setupInfoLabel(TextView infoTV)
    {
        String infoLabel = "";
        if (mDocumentType == IdentityDocument.Type.DRIVING_LICENSE || mDocumentType == IdentityDocument.Type.NATIONAL_ID)
        {
            infoLabel = infoLabel.concat(String.format("%s\n", Strings.get(mIsFrontSide ?
                    R.string.label_front_side : R.string.label_back_side)));
        }
        
        infoLabel = infoLabel.concat(Strings.get(mDocumentType.getTitleRes())+"\n");
        
        infoLabel = infoLabel.concat(mRegion == null ? String.format("%s",
                mDocIssueCountry.getName()) : String.format("%s, %s", mDocIssueCountry.getName(), mRegion));
        
        infoTV.setText(infoLabel);

    }
    /**
     * Implemented by the host activity: onDocumentPhotoTaken receives camera captures and
     * onDocPhotoPicked receives gallery picks, each with the same document details.
     */
    public interface OnActionListener
    {
        void onDocumentPhotoTaken(IdentityDocument.Type pDocumentType,
                                  Country pDocIssueCountry,
                                  String pRegion,
                                  String pDocIdentityId,
                                  String pPath,
                                  boolean pFrontSide);
        void onDocPhotoPicked(IdentityDocument.Type pDocumentType,
                              Country pDocIssueCountry,
                              String pRegion,
                              String pDocIdentityId,
                              String pPath,
                              boolean pFrontSide);
    }
}
