/*
 * Captures one side of an identity card, from the embedded camera or a picked gallery image,
 * uploads it, and finishes with RESULT_OK on success. The side comes from the launching intent and
 * selects the labels, the overlay and which request is sent. Both capture paths end in
 * updateIdentity with a file path, or null when saving failed. A front upload stores the returned
 * document id in a static field, and a later back-side instance sends its picture against that id,
 * so the front must succeed before the back is scanned.
 */
package com.lannenex.mati_kyc_sdk.kyc.login;

import android.Manifest;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.base.BaseActivity;
import com.lannenex.mati_kyc_sdk.camera.CameraFragment;
import com.lannenex.mati_kyc_sdk.kyc.IdentityVerificationHelper;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.models.MerchantData;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.SubmitNewDocumentRequest;
import com.lannenex.mati_kyc_sdk.server.request.UploadNewPictureRequest;
import com.lannenex.mati_kyc_sdk.server.response.CardOCRResponse;
import com.lannenex.mati_kyc_sdk.utils.PermissionsManager;
import com.lannenex.mati_kyc_sdk.utils.PickImageHelper;
import com.lannenex.mati_kyc_sdk.utils.Util;
import com.lannenex.mati_kyc_sdk.utils.WriteBitmapToFileTask;
import com.lannenex.mati_kyc_sdk.widgets.MatiToolbar;

import java.io.File;

public class ScanDocumentActivity extends BaseActivity implements PickImageHelper.Callback, WriteBitmapToFileTask.OnResultListener {

    /**
     * Holds SIDE_FRONT or SIDE_BACK; a missing extra is read as SIDE_FRONT.
     */
    public static final String EXTRA_KEY_CARD_SIDE = "EXTRA_KEY_CARD_SIDE";

    public static final int SIDE_FRONT = 1;
    public static final int SIDE_BACK = 2;

    private CameraFragment mCameraFragment;
    private TextView mRegister;
    private View mUpload;
    private View mProgressBar;

    private int mCardSide;

    /**
     * Static so it outlives this activity: written by the front-side response and read by the
     * back-side upload in a separate instance.
     */
    private static String sDocumentId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_document);

        mCardSide = getIntent().getIntExtra(EXTRA_KEY_CARD_SIDE, SIDE_FRONT);

        // Looking the fragment up by tag first lets a recreated activity reuse the one the
        // fragment manager restored, instead of stacking a second camera fragment.
        mCameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getSimpleName());
        if (mCameraFragment == null)
        {
            mCameraFragment = CameraFragment.newInstance(false);
            getSupportFragmentManager().beginTransaction().replace(R.id.container_fragment, mCameraFragment, CameraFragment.class.getSimpleName()).commit();
        }

        final MatiToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setStatusBarHeightMargin();
        toolbar.setOnLeftImageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Mati.getInstance().getMerchantLiveData().observe(this, new Observer<MerchantData>() {
            @Override
            public void onChanged(@Nullable MerchantData pMerchantData) {
                toolbar.updateData(pMerchantData);
            }
        });

        ((TextView) findViewById(R.id.text_view_side)).setText(mCardSide == SIDE_FRONT ? R.string.ine_front_side : R.string.ine_back_side);

        ((ImageView) findViewById(R.id.image_view_frame)).setImageResource(mCardSide == SIDE_FRONT ? R.drawable.image_ine_front_overlay : R.drawable.image_ine_back_overlay);

        mProgressBar = findViewById(R.id.progress_bar);

        mRegister = findViewById(R.id.text_view_register_card);
        mUpload = findViewById(R.id.text_view_upload_photo);

        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission the same button requests it; the result only relabels
                // the button, so the user must tap again to take the picture.
                if (hasCameraPermission())
                {
                    // Both buttons stay disabled until the upload succeeds or fails, blocking a
                    // second capture or pick while one is in flight.
                    disableButtons();
                    mCameraFragment.takePicture(new CameraFragment.OnPictureSavedListener()
                    {
                        @Override
                        public void onPictureSaved(File pFile)
                        {
                            showProgress();
                            // A null file becomes a null path, which updateIdentity treats as a
                            // failure and undoes the disabled buttons and progress.
                            updateIdentity(pFile == null ? null : pFile.getPath());
                        }
                    });
                }
                else
                {
                    PermissionsManager.getInstance().ensurePermissions(true, ScanDocumentActivity.this, new String[]{Manifest.permission.CAMERA}, new PermissionsManager.OnPermissionsResultListener() {
                        @Override
                        public void onPermissionsResult(PermissionsManager.Result pResult) {
                            updatePermissionsUI();
                        }
                    });
                }
            }
        });

        mUpload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PickImageHelper.pickImage(ScanDocumentActivity.this, ScanDocumentActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume so a permission granted in system settings while away is reflected
        // in the button label.
        updatePermissionsUI();
    }

    private boolean hasCameraPermission() {
        return PermissionsManager.getInstance().hasAllPermissions(this, Manifest.permission.CAMERA);
    }

    private void updatePermissionsUI() {
        if (hasCameraPermission()) {
            mRegister.setText(mCardSide == SIDE_FRONT ? R.string.register_ine_front : R.string.register_ine_back);
        } else {
            mRegister.setText(R.string.try_reactivate_camera);
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // PickImageHelper gets the first chance at the result; only results it reports as
        // unhandled reach the superclass.
        if (!PickImageHelper.onActivityResult(this, requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onImagePicked(Bitmap pImage)
    {
        disableButtons();
        showProgress();

        // Every picked image is written to the same pic.png in app-private storage, replacing the
        // previous one.
        String path = getFilesDir() + File.separator + "pic.png";

        // Encoding runs on the thread-pool executor, off the main thread; this activity is the
        // listener, so the outcome returns through onBitmapSavedResult.
        new WriteBitmapToFileTask(this, pImage, path, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBitmapSavedResult(String pPath, Bitmap pBitmap)
    {
        if (pBitmap != null)
        {
            // Only the path is needed for the upload, so the bitmap can be released as soon as it
            // is written.
            pBitmap.recycle(); // conserve memory
        }

        updateIdentity(pPath);
    }

    /**
     * Uploads the saved picture for the current side; on success it finishes with RESULT_OK, on
     * failure it re-enables the buttons and shows an error built from the response, with a generic
     * string resource as fallback.
     */
    private void updateIdentity(String pPath)
    {
        if (pPath == null) // save to file has failed
        {
            enableButtons();
            hideProgress();
        }
        else if (mCardSide == SIDE_FRONT)
        {
            // Cleared first so a failed front upload cannot leave the id of an earlier document
            // for the back side to use.
            sDocumentId = null;

            // The front picture opens a new document under the user's identity id, and its
            // response carries the document the back side is attached to.
            RequestManager.getInstance().privateLongRequest(new SubmitNewDocumentRequest<>(Mati.getInstance().getClientId(),
                    IdentityVerificationHelper.getUserIdentityId(), "front", pPath, CardOCRResponse.class),
                    new RequestManager.Callback<CardOCRResponse>() {
                @Override
                public void callback(CardOCRResponse pResponse) {
                    hideProgress();

                    // Success also requires a document: the back-side upload needs its id.
                    if (pResponse.isSuccess() && pResponse.getIdentityDocument() != null)
                    {
                        IdentityDocument identityDocument = pResponse.getIdentityDocument();
                        if (identityDocument != null)
                        {
                            IdentityVerificationHelper.saveDocument(identityDocument);
                            sDocumentId = identityDocument.getId();
                        }

                        // Result is set before finish so the caller receives RESULT_OK; the
                        // transition call afterwards replaces the slide-down set inside finish(),
                        // so a successful upload leaves sideways.
                        setResult(RESULT_OK);
                        finish();
                        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right_slow);
                    }
                    else
                    {
                        enableButtons();

                        Util.showErrorMessage(ScanDocumentActivity.this, pResponse.getResponseCode(), pResponse.getErrorMessage(), R.string.something_went_wrong);
                    }
                }
            });
        }
        else
        {
            // The back picture is attached to the id saved by the front upload; if no front upload
            // has succeeded in this process, the id sent is null.
            RequestManager.getInstance().privateLongRequest(new UploadNewPictureRequest<>(Mati.getInstance().getClientId(),
                    sDocumentId, "back", pPath, CardOCRResponse.class), new RequestManager.Callback<CardOCRResponse>() {
                @Override
                public void callback(CardOCRResponse pResponse) {
                    hideProgress();

                    if (pResponse.isSuccess())
                    {
                        // Unlike the front side, success here does not require a document; one is
                        // saved only when the response carries it.
                        IdentityDocument identityDocument = pResponse.getIdentityDocument();
                        if (identityDocument != null)
                            IdentityVerificationHelper.saveDocument(identityDocument);

                        setResult(RESULT_OK);
                        finish();
                        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right_slow);
                    }
                    else
                    {
                        enableButtons();

                        Util.showErrorMessage(ScanDocumentActivity.this, pResponse.getResponseCode(), pResponse.getErrorMessage(), R.string.something_went_wrong);
                    }
                }
            });
        }
    }

    private void showProgress()
    {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress()
    {
        mProgressBar.setVisibility(View.GONE);
    }

    private void disableButtons()
    {
        mRegister.setEnabled(false);
        mUpload.setEnabled(false);
    }

    private void enableButtons()
    {
        mRegister.setEnabled(true);
        mUpload.setEnabled(true);
    }
}
