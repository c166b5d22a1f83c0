/*
 * Runs a step-by-step identity verification flow in one container: it swaps screen fragments and
 * keeps the toolbar, progress indicator and a shared action button in step with the screen on top.
 * Each screen reports back through its listener interface, and the activity picks the next screen.
 * The order is camera permission, video recording and upload, then the required documents in list
 * order, then a choice among optional documents, then the verified screen. Document progress is
 * tracked by the last uploaded required and optional types, and back navigation can rewind them.
 * Flow state survives recreation, and the result intent ends with RESULT_OK plus the identity id,
 * or with RESULT_CANCELED.
 */
package com.lannenex.mati_kyc_sdk.kyc;

import android.Manifest;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.Configurations;
import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.base.BaseActivity;
import com.lannenex.mati_kyc_sdk.kyc.document.ConfirmTextReadableFragment;
import com.lannenex.mati_kyc_sdk.kyc.document.DocumentInterface;
import com.lannenex.mati_kyc_sdk.kyc.document.DocumentUploadingFragment;
import com.lannenex.mati_kyc_sdk.kyc.document.SelectDocumentFragment;
import com.lannenex.mati_kyc_sdk.kyc.document.TakeDocumentPhotoErrorFragment;
import com.lannenex.mati_kyc_sdk.kyc.document.TakeDocumentPhotoFragment;
import com.lannenex.mati_kyc_sdk.kyc.finish.VerifiedFragment;
import com.lannenex.mati_kyc_sdk.kyc.start.StartVerificationFragment;
import com.lannenex.mati_kyc_sdk.kyc.video.RecordVideoFragment;
import com.lannenex.mati_kyc_sdk.kyc.video.VideoUploadFragment;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Util;
import com.lannenex.mati_kyc_sdk.widgets.CloseDialog;
import com.lannenex.mati_kyc_sdk.widgets.MatiToolbar;
import com.lannenex.mati_kyc_sdk.widgets.ProgressIndicator;

import java.util.ArrayList;
import java.util.List;

public class KYCActivity extends BaseActivity implements StartVerificationFragment.OnActionListener,
        RecordVideoFragment.OnActionListener,
        VideoUploadFragment.OnActionListener,
        TakeDocumentPhotoFragment.OnActionListener,
        ConfirmTextReadableFragment.OnActionListener,
        DocumentUploadingFragment.OnActionListener,
        TakeDocumentPhotoErrorFragment.OnActionListener,
        SelectDocumentFragment.OnActionListener,
        VerifiedFragment.OnActionListener {

    /**
     * Request code used both for the runtime camera permission request and for opening the app
     * settings screen after a permanent denial.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 211;

    private static final String EXTRA_KEY_VERIFIED = "EXTRA_KEY_VERIFIED";
    private static final String EXTRA_KEY_USER_IDENTITY_ID = "EXTRA_KEY_USER_IDENTITY_ID";
    private static final String EXTRA_KEY_FRONT_PHOTO_PATH = "EXTRA_KEY_FRONT_PHOTO_PATH";
    private static final String EXTRA_KEY_REQUIRED_DOCS = "EXTRA_KEY_REQUIRED_DOCS";
    private static final String EXTRA_KEY_OPTIONAL_DOCS = "EXTRA_KEY_OPTIONAL_DOCS";
    private static final String EXTRA_KEY_LAST_VERIFIED_REQUIRED_DOC = "EXTRA_KEY_LAST_VERIFIED_REQUIRED_DOC";
    private static final String EXTRA_KEY_LAST_VERIFIED_OPTIONAL_DOC = "EXTRA_KEY_LAST_VERIFIED_OPTIONAL_DOC";

    /**
     * Result intent handed back on every finish path, cancel or OK; onCreate marks it with a fixed
     * extra.
     */
    private Intent mData = new Intent();

    // identity document

    private String mFrontPhotoPath;
    /**
     * Set by onVideoUploadSuccess and returned as an extra by setOkAndFinish, so it is still null
     * if the flow finishes before a video upload succeeds.
     */
    private String mUserIdentityId = null;

    /**
     * Becomes true once the verified screen is shown; from then on the toolbar close button
     * finishes with RESULT_OK instead of asking through CloseDialog.
     */
    private boolean mIsVerified = false;

    private MatiToolbar mToolbar;

    private ProgressIndicator mProgressIndicator;

    private TextView mAction;

    private Configurations mConfigs;
    /**
     * Filled from the configurations when the video step continues unverified; the list order is
     * the order in which required documents are requested.
     */
    private List<IdentityDocument.Type> mRequiredDocs = new ArrayList<>();
    private List<IdentityDocument.Type> mOptionalDocs = new ArrayList<>();

    /**
     * Progress markers read by showNextScreen: the index of the required marker in mRequiredDocs
     * picks the next document, and any non-null optional marker ends the flow.
     */
    private IdentityDocument.Type mLastVerifiedRequiredDoc = null;
    private IdentityDocument.Type mLastVerifiedOptionalDoc = null;

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        setContentView(R.layout.activity_kyc);

        mData.putExtra("com.lannenex.mati-kyc-sdk", "check");

        mToolbar = findViewById(R.id.toolbar);
        mProgressIndicator = findViewById(R.id.progress_indicator);
        mAction = findViewById(R.id.action);

        // Closing before verification asks for confirmation through CloseDialog; closing after it
        // returns the result as OK straight away.
        mToolbar.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                if (mIsVerified) {
                    setOkAndFinish();
                } else {
                    new CloseDialog(KYCActivity.this, new SingleClickListener() {
                        @Override
                        public void onSingleClick(View pView) {
                            setResult(RESULT_CANCELED, mData);
                            finish();
                            overridePendingTransition(0, R.anim.slide_out_to_bottom);
                        }
                    }).show();
                }
            }
        });

        // Lifecycle-bound observer; mConfigs stays null until a value arrives, and
        // onContinueClicked then leaves both document lists empty.
        Mati.getInstance().getConfigurations().observe(this, new Observer<Configurations>() {
            @Override
            public void onChanged(@Nullable Configurations pConfigurations) {
                mConfigs = pConfigurations;
                updateConfigsUI();
            }
        });

        // After recreation the fragment manager restores the screens itself, so only the start of
        // a new flow adds the start screen. It is added to the back stack without animation so it
        // becomes the bottom entry that onBackPressed treats as the exit.
        if (pSavedInstanceState != null) {
            mIsVerified = pSavedInstanceState.getBoolean(EXTRA_KEY_VERIFIED);
            mUserIdentityId = pSavedInstanceState.getString(EXTRA_KEY_USER_IDENTITY_ID);
            mFrontPhotoPath = pSavedInstanceState.getString(EXTRA_KEY_FRONT_PHOTO_PATH);
            // Unchecked casts; onSaveInstanceState always stores these lists as ArrayList.
            mRequiredDocs.addAll((List<IdentityDocument.Type>) pSavedInstanceState.getSerializable(EXTRA_KEY_REQUIRED_DOCS));
            mOptionalDocs.addAll((List<IdentityDocument.Type>) pSavedInstanceState.getSerializable(EXTRA_KEY_OPTIONAL_DOCS));
            mLastVerifiedRequiredDoc = (IdentityDocument.Type) pSavedInstanceState.getSerializable(EXTRA_KEY_LAST_VERIFIED_REQUIRED_DOC);
            mLastVerifiedOptionalDoc = (IdentityDocument.Type) pSavedInstanceState.getSerializable(EXTRA_KEY_LAST_VERIFIED_OPTIONAL_DOC);
        } else {
            replace(new StartVerificationFragment(), true, false);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_KEY_VERIFIED, mIsVerified);
        outState.putString(EXTRA_KEY_USER_IDENTITY_ID, mUserIdentityId);
        outState.putString(EXTRA_KEY_FRONT_PHOTO_PATH, mFrontPhotoPath);
        // Copied into ArrayList so the value put into the bundle is Serializable whatever List
        // type the field holds.
        outState.putSerializable(EXTRA_KEY_REQUIRED_DOCS, new ArrayList<>(mRequiredDocs));
        outState.putSerializable(EXTRA_KEY_OPTIONAL_DOCS, new ArrayList<>(mOptionalDocs));
        outState.putSerializable(EXTRA_KEY_LAST_VERIFIED_REQUIRED_DOC, mLastVerifiedRequiredDoc);
        outState.putSerializable(EXTRA_KEY_LAST_VERIFIED_OPTIONAL_DOC, mLastVerifiedOptionalDoc);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle pSavedInstanceState) {
        super.onRestoreInstanceState(pSavedInstanceState);
        // The toolbar, progress and action button follow the restored top screen again.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof KYCBaseFragment) {
            updateView((KYCBaseFragment) fragment);
        }
    }

    private void updateConfigsUI() {
        if (mConfigs == null) {
            return;
        }

        mAction.setBackgroundColor(mConfigs.getColor());
    }

    /**
     * FLAG_NOT_TOUCHABLE blocks every touch on the whole window until enableUserActions clears it,
     * so the two calls must be paired.
     */
    public void disableUserActions() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public void enableUserActions() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Pushes VerifiedFragment on the back stack; a back press on it finishes with RESULT_OK
     * instead of popping, as handled in onBackPressed.
     */
    private void showVerifiedScreen() {
        mIsVerified = true;
        mToolbar.hideBackButton();
        mProgressIndicator.setVisibility(View.INVISIBLE);
        replace(new VerifiedFragment());
    }

    /**
     * When permission is missing it is requested here, and a grant leads to the recording screen
     * through onRequestPermissionsResult and onPostResume.
     */
    @Override
    public void onStartVerificationSelected() {
        if (hasCameraPermission()) {
            replace(new RecordVideoFragment());
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Calls showProgressDialog, inherited from the base activity, since this class does not
     * declare it.
     */
    @Override
    public void onVideoUploadRequested() {
        showProgressDialog();
    }

    @Override
    public void onVideoRecorded(String pFilePath) {
        replace(VideoUploadFragment.newInstance(pFilePath));
    }

    @Override
    public void onVideoUploadError(String pMessage) {
    }

    @Override
    public void onVideoUploadSuccess(String pUserIdentityId) {
        mUserIdentityId = pUserIdentityId;
    }

    /**
     * Result of the video step. A verified identity skips all documents; otherwise both lists and
     * markers are reset, so showNextScreen starts from the first required document.
     */
    @Override
    public void onContinueClicked(boolean pIsVerified) {
        if (pIsVerified) {
            showVerifiedScreen();
        } else {
            mRequiredDocs.clear();
            mOptionalDocs.clear();

            mLastVerifiedRequiredDoc = null;
            mLastVerifiedOptionalDoc = null;

            if (mConfigs != null) {
                mRequiredDocs.addAll(mConfigs.getRequiredDocs());
                mOptionalDocs.addAll(mConfigs.getOptionalDocs());
            }

            showNextScreen();
        }
    }

    @Override
    public void onRequestPermissionsResult(int pRequestCode, @NonNull String[] pPermissions, @NonNull int[] pGrantResults) {
        if (pRequestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            if (hasCameraPermission()) {
                // The recording screen is not opened here. The flag defers the commit to
                // onPostResume, after the activity has resumed, so the transaction cannot hit the
                // fragment manager's state-loss check.
                mShouldReplace = true;
            } else {
                // Should we show an explanation?
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Util.openAppSettingsScreen(this, REQUEST_CODE_CAMERA_PERMISSION);
                }
            }
        } else {
            super.onRequestPermissionsResult(pRequestCode, pPermissions, pGrantResults);
        }
    }

    /**
     * Set by a granted camera permission and consumed once by onPostResume.
     */
    private boolean mShouldReplace = false;

    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (mShouldReplace) {
            replace(new RecordVideoFragment());
            mShouldReplace = false;
        }
    }

    private boolean hasCameraPermission() {
        // Below Android M permissions are granted at install time, so they count as held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only reached when hasCameraPermission is false, which can only happen on M or newer.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                REQUEST_CODE_CAMERA_PERMISSION);
    }


    /**
     * A two-sided document needs two shots. The front path is kept in mFrontPhotoPath, the back
     * side is requested next, and the back shot starts an upload carrying both paths. A one-sided
     * document uploads its single photo at once.
     */
    @Override
    public void onDocumentPhotoTaken(IdentityDocument.Type pDocType, String pFilePath, boolean pIsFront, boolean pIsRequired) {
        if (pDocType.bothSidesNeeded()) {
            if (pIsFront) {
                mFrontPhotoPath = pFilePath;
                replace(TakeDocumentPhotoFragment.newInstance(pDocType, false, pIsRequired));
            } else {
                replace(DocumentUploadingFragment.newInstance(pDocType, pIsRequired, mFrontPhotoPath, pFilePath));
            }
        } else {
            replace(DocumentUploadingFragment.newInstance(pDocType, pIsRequired, pFilePath));
        }
    }

    @Override
    public void onConfirmFrontTextReadable() {
    }

    @Override
    public void onRetakeFrontPhoto() {
        onBackPressed();
    }

    /**
     * Retaking goes back one screen through the same back logic as the system back button.
     */
    @Override
    public void onRetakeFromUploading(IdentityDocument.Type pDocType, boolean pIsRequired) {
        onBackPressed();
    }

    /**
     * Records the uploaded type as the new progress marker for its list, then lets showNextScreen
     * choose what follows.
     */
    @Override
    public void onSuccessfullyUploaded(IdentityDocument.Type pDocType, boolean pIsRequired) {
        if (pIsRequired) {
            mLastVerifiedRequiredDoc = pDocType;
        } else {
            mLastVerifiedOptionalDoc = pDocType;
        }

        showNextScreen();
    }

    /**
     * The error screen is pushed above the uploading screen rather than replacing it in the back
     * stack.
     */
    @Override
    public void onUploadingError(IdentityDocument.Type pDocType, boolean pIsRequired, @Nullable String pMessage) {
        replace(TakeDocumentPhotoErrorFragment.newInstance(pDocType, pIsRequired));
    }

    @Override
    public void onRetakeIneSelected(IdentityDocument.Type pDocType, boolean pIsRequired) {
        onBackPressed();
    }

    /**
     * An optional document chosen from the list starts at its front side and is marked not
     * required.
     */
    @Override
    public void onDocumentSelected(IdentityDocument.Type pDocType) {
        replace(TakeDocumentPhotoFragment.newInstance(pDocType, true, false));
    }

    @Override
    public void onDoneClicked() {
        setOkAndFinish();
    }

    /**
     * Puts the identity id, possibly null, into the shared result intent and leaves with a
     * slide-down exit animation.
     */
    private void setOkAndFinish() {
        mData.putExtra("com.lannenex.mati-kyc-sdk.extra_key_identity_id", mUserIdentityId);

        setResult(RESULT_OK, mData);
        finish();
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    private void showNextScreen() {
        if (mLastVerifiedOptionalDoc != null) {
            showVerifiedScreen();
        } else {
            // Example with required [A, B]: no marker gives -1, so A comes next; marker A gives 0,
            // so B comes next. A marker missing from the list also gives -1 and restarts at the
            // first document.
            int lastIndex = mLastVerifiedRequiredDoc == null ? -1 : mRequiredDocs.indexOf(mLastVerifiedRequiredDoc);

            // With marker B, lastIndex + 1 is 2 and the size is 2, so all required documents are
            // done; an empty required list lands here at once, with 0 <= 0.
            if (mRequiredDocs.size() <= lastIndex + 1) {
                if (mOptionalDocs.isEmpty()) {
                    showVerifiedScreen();
                } else {
                    replace(SelectDocumentFragment.newInstance(mOptionalDocs));
                }
            } else {
                IdentityDocument.Type nextDocType = mRequiredDocs.get(lastIndex + 1);

                replace(TakeDocumentPhotoFragment.newInstance(nextDocType, true, true));
            }
        }
    }

    /**
     * The bottom back stack entry is the start screen, so a back press with one entry or fewer
     * cancels the flow. Otherwise the top screen is inspected first: an uploading screen cancels
     * its upload, and the verified screen finishes with RESULT_OK instead of being popped.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        int backStackEntryCount = fragmentManager.getBackStackEntryCount();

        if (backStackEntryCount <= 1) {
            setResult(RESULT_CANCELED, mData);
            finish();
        } else {
            // Back stack names and fragment tags are both the fragment's class name, as set in
            // replace, so the top entry's name finds its fragment.
            Fragment cachedFragment = fragmentManager.findFragmentByTag(
                    fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName()
            );

            if (cachedFragment instanceof KYCBaseFragment) {
                if (cachedFragment instanceof DocumentUploadingFragment) {
                    ((DocumentUploadingFragment) cachedFragment).cancelUploading();
                } else if (cachedFragment instanceof VerifiedFragment) {
                    setOkAndFinish();
                    return;
                }
            }

            // Pops the top back stack entry before the new top screen is inspected.
            super.onBackPressed();

            backStackEntryCount = fragmentManager.getBackStackEntryCount();

            if (backStackEntryCount > 0) {
                String fragmentName = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();

                Fragment backFragment = fragmentManager.findFragmentByTag(fragmentName);

                if (backFragment instanceof KYCBaseFragment) {
                    updateView((KYCBaseFragment) backFragment);

                    // reset last document if needed
                    if (backFragment instanceof DocumentInterface) {
                        // Returning to a document screen sets the marker to that screen's document
                        // type, so the next successful upload or showNextScreen continues from
                        // there.
                        DocumentInterface documentFragment = (DocumentInterface) backFragment;
                        if (documentFragment.isRequired()) {
                            mLastVerifiedRequiredDoc = documentFragment.getDocumentType();
                        } else {
                            mLastVerifiedOptionalDoc = documentFragment.getDocumentType();
                        }
                    }

                    if (backFragment instanceof DocumentUploadingFragment) {
                        // Recursing skips past an uploading screen, so back never lands on an
                        // upload that already ran.
                        onBackPressed();
                    }
                }
            }
        }
    }

    /**
     * Default navigation: pushed on the back stack, with slide animations.
     */
    private void replace(@NonNull KYCBaseFragment pKYCBaseFragment) {
        replace(pKYCBaseFragment, true, true);
    }

    private void replace(@NonNull KYCBaseFragment pKYCBaseFragment, boolean pAddToBackStack, boolean pAnimate) {
        // The class name serves as both the fragment tag and the back stack name, which
        // onBackPressed relies on to find the top fragment.
        String tag = pKYCBaseFragment.getClass().getName();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (pAnimate) {
            transaction.setCustomAnimations(
                    R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow,
                    R.anim.slide_in_from_left, R.anim.slide_out_to_right_slow
            );
        }

        transaction.replace(R.id.container, pKYCBaseFragment, tag);

        if (pAddToBackStack) {
            transaction.addToBackStack(tag);
        }

        transaction.commit();
        // Applies the transaction at once, so the fragment is attached and in place before
        // updateView queries it.
        fragmentManager.executePendingTransactions();

        updateView(pKYCBaseFragment);
    }

    /**
     * A null title, description or action name leaves the previous text in place. With no action
     * listener the button is hidden: GONE on the recording screen, which also hides the progress,
     * and INVISIBLE elsewhere, which keeps its space.
     */
    public void updateView(@NonNull KYCBaseFragment pKYCBaseFragment) {
        if (pKYCBaseFragment.getTitle() != null) {
            mToolbar.setTitle(pKYCBaseFragment.getTitle());
        }

        if (pKYCBaseFragment.getDescription() != null) {
            mToolbar.setDescription(pKYCBaseFragment.getDescription());
        }

        if (pKYCBaseFragment.getOnActionClickListener() == null) {
            if (pKYCBaseFragment instanceof RecordVideoFragment) {
                mAction.setVisibility(View.GONE);
                mProgressIndicator.setVisibility(View.GONE);
            } else {
                mProgressIndicator.setVisibility(View.VISIBLE);
                mAction.setVisibility(View.INVISIBLE);
            }
        } else {
            if (pKYCBaseFragment instanceof VideoUploadFragment) {
                mProgressIndicator.setVisibility(View.INVISIBLE);
            } else {
                mProgressIndicator.setVisibility(View.VISIBLE);
            }

            mAction.setVisibility(View.VISIBLE);

            if (pKYCBaseFragment.getActionName() != null) {
                mAction.setText(pKYCBaseFragment.getActionName());
            }

            mAction.setOnClickListener(pKYCBaseFragment.getOnActionClickListener());
        }

        updateProgress(pKYCBaseFragment.getPosition());
    }

    public String getUserIdentityId() {
        return mUserIdentityId;
    }

    /**
     * The back button is shown or hidden from the position the indicator reports after select, not
     * from pPosition directly.
     */
    private void updateProgress(int pPosition) {
        mProgressIndicator.select(pPosition);

        if (mProgressIndicator.getSelectedPosition() == 0) {
            mToolbar.hideBackButton();
        } else {
            mToolbar.showBackButton();
        }
    }
}
