/*
 * Shows which side of which document to photograph and offers two ways to supply the image. For
 * proof of address, the primary button launches the system camera into a temporary file; for every
 * other type, it hands off to the host's own capture screen. The secondary button opens an image
 * picker for all types. Permission answers and activity results come back through
 * onRequestPermissionsResult and onActivityResult, which retry the action or resolve the chosen
 * file into mCurrentPath. retrieveImage then checks that this file exists and passes it, with the
 * document details from the arguments, to the host through onDocPhotoPicked.
 */
package com.lannenex.mati_kyc_sdk.kyc.document;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lannenex.mati_kyc_sdk.Configurations;
import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.models.Country;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.utils.FileUtils;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

import java.io.File;
import java.io.IOException;

public class DocumentHintFragment extends KYCBaseFragment {

    /**
     * Permission request codes, matched in onRequestPermissionsResult; the two image codes below
     * are matched in onActivityResult.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST = 1;
    private static final int CAMERA_PERMISSION_REQUEST = 2;
    private static final int REQUEST_IMAGE_CAPTURE = 10001;
    private static final int REQUEST_IMAGE_PICK = 10002;
    private static final String EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE";
    private static final String EXTRA_KEY_DOC_ISSUE_COUNTRY = "EXTRA_KEY_DOC_ISSUE_COUNTRY";
    private static final String EXTRA_KEY_DOC_ISSUE_REGION = "EXTRA_KEY_DOC_ISSUE_REGION";
    private static final String EXTRA_KEY_DOC_IDENTITY_ID = "EXTRA_KEY_DOC_IDENTITY_ID";
    private static final String EXTRA_KEY_FRONT_SIDE = "EXTRA_KEY_FRONT_SIDE";
    /**
     * Used only for saved instance state, never as a fragment argument.
     */
    private static final String EXTRA_KEY_CURRENT_PATH = "EXTRA_KEY_CURRENT_PATH";

    private OnActionListener mOnActionListener;
    private IdentityDocument.Type mDocumentType;
    private Country mDocIssueCountry;
    private String mRegion;
    private String mDocIdentityId;
    /**
     * Path of the image to hand on. It is set to the temporary file before the camera starts, or
     * to the resolved path after a pick, and is kept across re-creation by onSaveInstanceState.
     */
    private String mCurrentPath;
    private boolean mIsFrontSide;

    /**
     * No photo path is passed in; it is produced on this screen. pRegion may be null, in which
     * case the title shows only the country. pDocIdentityId is not used here and is forwarded
     * unchanged to the listener.
     */
    public static DocumentHintFragment newInstance(
            IdentityDocument.Type pDocumentType,
            Country pDocIssueCountry,
            String pRegion,
            String pDocIdentityId,
            boolean pIsFrontSide) {
        DocumentHintFragment fragment = new DocumentHintFragment();

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_TYPE, pDocumentType.getId());
        bundle.putSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY, pDocIssueCountry);
        bundle.putString(EXTRA_KEY_DOC_ISSUE_REGION, pRegion);
        bundle.putString(EXTRA_KEY_DOC_IDENTITY_ID, pDocIdentityId);
        bundle.putBoolean(EXTRA_KEY_FRONT_SIDE, pIsFrontSide);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement this fragment's OnActionListener, or attaching fails
        // with a ClassCastException.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        assert args != null;
        mDocumentType = IdentityDocument.Type.fromId(args.getString(EXTRA_KEY_TYPE));
        mDocIssueCountry = (Country) args.getSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY);
        mRegion = args.getString(EXTRA_KEY_DOC_ISSUE_REGION);
        mDocIdentityId = args.getString(EXTRA_KEY_DOC_IDENTITY_ID);
        mIsFrontSide = args.getBoolean(EXTRA_KEY_FRONT_SIDE);
        // The camera app may outlive this screen: the file it writes to is kept in the state.
        if (savedInstanceState != null) {
            mCurrentPath = savedInstanceState.getString(EXTRA_KEY_CURRENT_PATH);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_KEY_CURRENT_PATH, mCurrentPath);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_document_hint, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView mainIV = view.findViewById(R.id.main_iv_document_hint_frag);
        TextView primaryActionTV = view.findViewById(R.id.action_primary);
        TextView secondaryActionTV = view.findViewById(R.id.action_secondary);

        primaryActionTV.setText(Strings.get(R.string.label_take_photo));
        secondaryActionTV.setText(Strings.get(R.string.label_gallery));

        primaryActionTV.setOnClickListener(mPrimaryActionClickListener);
        secondaryActionTV.setOnClickListener(mSecondaryActionClickListener);

        setUpMainActionButton(primaryActionTV);
        setUpSecondaryActionButton(secondaryActionTV);

        TextView innerTitleTV = view.findViewById(R.id.inner_title_tv_document_hint_frag);
        TextView innerSubtitleTV = view.findViewById(R.id.inner_subtitle_tv_document_hint_frag);

        @DrawableRes
        int drawableRes;
        // Picks the illustration. Passport and proof of address use one image for either side,
        // national ID and driving licence switch on mIsFrontSide, and any other type makes
        // onViewCreated throw.
        switch (mDocumentType) {
            case PASSPORT:
                drawableRes = R.drawable.ic_passport;
                break;

            case NATIONAL_ID:
                drawableRes = (mIsFrontSide) ? R.drawable.ic_national_id_front : R.drawable.ic_national_id_back;
                break;

            case DRIVING_LICENSE:
                drawableRes = (mIsFrontSide) ? R.drawable.ic_driving_license_front : R.drawable.ic_driving_license_back;
                break;

            case PROOF_OF_ADDRESS:
                drawableRes = R.drawable.ic_proof_of_address;
                // Only proof of address resets the rotation and shows the subtitle; other types
                // keep the values set in the layout.
                mainIV.setRotation(0);
                innerSubtitleTV.setVisibility(View.VISIBLE);
                innerSubtitleTV.setText(getString(R.string.label_proof_of_address_hint));
                break;

            default:
                throw new IllegalArgumentException("Document type not found");
        }

        // Example: with a type whose bothSidesNeeded() is true, the front side and region R, the
        // title has three lines: the front-side label, the type title, then "<country name>, R".
        // With a null region, the last line is just the country name, and single-sided types drop
        // the first line.
        String title = "";

        if (mDocumentType.bothSidesNeeded()) {
            title = Strings.get(mIsFrontSide ? R.string.label_front_side : R.string.label_back_side) + "\n";
        }

        title += String.format(
                "%s\n%s",
                Strings.get(mDocumentType.getTitleRes()),
                mRegion == null
                        ? String.format("%s", mDocIssueCountry.getName())
                        : String.format("%s, %s", mDocIssueCountry.getName(), mRegion)
        );

        innerTitleTV.setText(title);

        // The static illustration is loaded without memory or disk caching.
        Glide.with(view.getContext())
                .load(drawableRes)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(mainIV);
    }

    @Override
    protected void setUpSecondaryActionButton(TextView actionTV) {
        // Tints each compound drawable of the gallery button with the configured colour. When
        // getConfigurations() holds no value, the icons keep their default colour.
        Configurations config = Mati.getInstance().getConfigurations().getValue();

        if (config != null) {
            for (Drawable drawable : actionTV.getCompoundDrawablesRelative()) {
                if (drawable != null) {
                    drawable.setColorFilter(config.getColor(), PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    protected boolean backPressAllowed() {
        // Going back is allowed only from the front-side hint.
        return mIsFrontSide;
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState() {
        return VerificationProgressBar.VerificationState.DOCUMENT;
    }

    @Override
    protected boolean isShowVerificationProgress() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each request asks for one permission, so only the first result is checked. A grant
        // retries the action that asked; a denial does nothing and shows no message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case EXTERNAL_STORAGE_PERMISSION_REQUEST:
                    pickImage();
                    break;
                case CAMERA_PERMISSION_REQUEST:
                    takePhoto();
                    break;
            }
        }
    }

    private boolean hasExternalStoragePermissions(Context context) {
        // Below Android M, permissions are granted at install time, so no runtime check is made.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCameraPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored, as are results that arrive when the fragment
        // has no context.
        if (resultCode == Activity.RESULT_OK && getContext() != null) {

            switch (requestCode) {
                // The camera wrote into the file whose path takePhoto stored in mCurrentPath,
                // possibly restored from saved state, so the returned data is not read.
                case REQUEST_IMAGE_CAPTURE:
                    break;
                case REQUEST_IMAGE_PICK:
                    // Storage permission is checked again before the picked file is read through
                    // its path.
                    if (!hasExternalStoragePermissions(getContext())) {
                        Toast.makeText(getContext(), "Please turn on storage permission", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (data == null || data.getData() == null) {
                        Toast.makeText(getContext(), "Unsupported content", Toast.LENGTH_LONG).show();
                        return;
                    }

                    Uri uri = data.getData();

                    // The content Uri is turned into a file path. If this yields null or a path to
                    // no existing file, retrieveImage shows "File error" instead of calling the
                    // listener.
                    mCurrentPath = FileUtils.getPath(getContext(), uri);

                    break;
            }

            // Shared by both request codes. Any other request code with RESULT_OK also reaches
            // this call with whatever mCurrentPath already holds.
            retrieveImage();
        }
    }

    private void retrieveImage() {
        if (getContext() == null) {
            return;
        }

        if (mCurrentPath == null || !new File(mCurrentPath).exists()) {
            Toast.makeText(getContext(), "File error", Toast.LENGTH_SHORT).show();
        } else {

            // After onDetach the listener is null, and the picked photo is silently dropped.
            if (mOnActionListener != null) {
                mOnActionListener.onDocPhotoPicked(
                        mDocumentType,
                        mDocIssueCountry,
                        mRegion,
                        mDocIdentityId,
                        mCurrentPath,
                        mIsFrontSide
                );
            }
        }
    }


    private View.OnClickListener mPrimaryActionClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View pView) {
            // Proof of address is photographed with the system camera here. Other types are handed
            // to the host's capture flow, which receives the same details as onDocPhotoPicked,
            // minus a photo path.
            if (mDocumentType == IdentityDocument.Type.PROOF_OF_ADDRESS) {
                takePhoto();
            } else {
                if (mOnActionListener != null) {
                    mOnActionListener.onStartCapturingSelected(
                            mDocumentType,
                            mDocIssueCountry,
                            mRegion,
                            mDocIdentityId,
                            mIsFrontSide);
                }
            }
        }
    };

    private View.OnClickListener mSecondaryActionClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View pView) {
            pickImage();
        }
    };

    /**
     * Without camera permission, it asks for it and is retried from onRequestPermissionsResult on
     * a grant. When no app can handle the capture intent, it returns without any message.
     */
    private void takePhoto() {
        if (getContext() == null) {
            return;
        }

        if (hasCameraPermission(getContext())) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //This returns ComponentName of app which is able to take pictures
            if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {

                File photoFile = null;

                //Create a temp file, to store taken picture
                try {
                    // If the temp file cannot be created, photoFile stays null, the camera is not
                    // launched and the user is told.
                    photoFile = File.createTempFile(
                            "TEMP_IMAGE",
                            ".jpg",
                            FileUtils.getStorageDir(getContext())
                    );
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "File error", Toast.LENGTH_SHORT).show();
                }

                if (photoFile != null) {

                    // Stored before the camera starts so onActivityResult knows which file to
                    // read, and so onSaveInstanceState keeps it if this fragment is re-created
                    // meanwhile.
                    mCurrentPath = photoFile.getAbsolutePath();

                    Uri photoURI = null;

                    String authority = null;
                    try {
                        authority = FileUtils.getProviderAuthority(getContext());
                        //Here we use File provider where temp picture is stored
                        // to get Uri that will be consumed by Camera app.
                        photoURI = FileProvider.getUriForFile(
                                getContext(),
                                authority,
                                photoFile
                        );

                        // EXTRA_OUTPUT makes the camera write the full picture into the file
                        // behind photoURI.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        // If getProviderAuthority throws NameNotFoundException, the camera is not
                        // launched, yet mCurrentPath already points at the new temporary file.
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    private void pickImage() {
        if (getContext() == null) {
            return;
        }

        if (hasExternalStoragePermissions(getContext())) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_IMAGE_PICK);
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_REQUEST);
        }
    }

    /**
     * Implemented by the hosting context, as cast in onAttach. onDocPhotoPicked receives an
     * existing local file path; onStartCapturingSelected receives the same details without a path.
     */
    public interface OnActionListener {
        void onStartCapturingSelected(
                IdentityDocument.Type docType,
                Country docIssueCountry,
                String region,
                String identityId,
                boolean isFrontSide
        );

        void onDocPhotoPicked(
                IdentityDocument.Type docType,
                Country docIssueCountry,
                String region,
                String identityId,
                String photoPath,
                boolean isFrontSide
        );
    }
}
