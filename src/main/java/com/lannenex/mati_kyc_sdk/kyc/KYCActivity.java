/*
 * Runs a whole identity-verification flow inside one activity. It hosts one screen fragment at a
 * time in the container view, takes each screen's callbacks through the listener interfaces, and
 * decides which screen comes next. Navigation goes through replace. It commits the fragment onto
 * the back stack, then restyles the toolbar, status bar, background and progress bar through
 * updateView. The identity id and the video, front and back document tokens are held here and
 * survive recreation through the saved state. The order is the start screen, then the liveness
 * video if configured or otherwise the selfie, then each configured document step, then the
 * verified screen. It finishes with RESULT_OK carrying the identity id, or with RESULT_CANCELED.
 */
package com.lannenex.mati_kyc_sdk.kyc;

import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;

import com.lannenex.mati_kyc_sdk.Configurations;
import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.MatiLoginManager;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.base.BaseActivity;
import com.lannenex.mati_kyc_sdk.kyc.document.ConfirmDocReadableFragment;
import com.lannenex.mati_kyc_sdk.kyc.document.CountriesManager;
import com.lannenex.mati_kyc_sdk.kyc.document.DocUploadErrorFrag;
import com.lannenex.mati_kyc_sdk.kyc.document.DocUploadFrag;
import com.lannenex.mati_kyc_sdk.kyc.document.DocumentHintFragment;
import com.lannenex.mati_kyc_sdk.kyc.document.DocumentInfoFragment;
import com.lannenex.mati_kyc_sdk.kyc.document.SelectCountryFrag;
import com.lannenex.mati_kyc_sdk.kyc.document.SelectDocumentFragment;
import com.lannenex.mati_kyc_sdk.kyc.document.TakeDocPhotoFrag;
import com.lannenex.mati_kyc_sdk.kyc.document.UploadSuccessFrag;
import com.lannenex.mati_kyc_sdk.kyc.finish.CloseAppFragment;
import com.lannenex.mati_kyc_sdk.kyc.finish.VerifiedFragment;
import com.lannenex.mati_kyc_sdk.kyc.selfie.ConfirmSelfieFragment;
import com.lannenex.mati_kyc_sdk.kyc.selfie.SelfieHintFragment;
import com.lannenex.mati_kyc_sdk.kyc.selfie.SelfieUploadFragment;
import com.lannenex.mati_kyc_sdk.kyc.selfie.TakeSelfieFragment;
import com.lannenex.mati_kyc_sdk.kyc.start.StartVerificationFragment;
import com.lannenex.mati_kyc_sdk.kyc.video.ConfirmVideoUploadFrag;
import com.lannenex.mati_kyc_sdk.kyc.video.VideoHintFragment;
import com.lannenex.mati_kyc_sdk.kyc.video.VideoRecordFrag;
import com.lannenex.mati_kyc_sdk.kyc.video.VideoUploadErrorFrag;
import com.lannenex.mati_kyc_sdk.kyc.video.VideoUploadFrag;
import com.lannenex.mati_kyc_sdk.models.Country;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.models.KeyValuePair;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.widgets.MatiToolbar;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener of every screen, so each fragment reports user actions straight to this
 * activity. Many of the retake, cancel and error callbacks just call onBackPressed, so the same
 * back-stack rules apply to them as to the system back key.
 */
public class KYCActivity extends BaseActivity implements StartVerificationFragment.OnActionListener,
        VideoHintFragment.OnActionListener, VideoRecordFrag.OnActionListener, ConfirmVideoUploadFrag.OnActionListener,
        VideoUploadFrag.OnActionListener, VideoUploadErrorFrag.OnActionListener, SelectCountryFrag.OnActionListener,
        UploadSuccessFrag.OnActionListener, DocumentHintFragment.OnActionListener, TakeDocPhotoFrag.OnActionListener,
        ConfirmDocReadableFragment.OnActionListener, DocumentInfoFragment.OnActionListener, DocUploadFrag.OnActionListener,
        DocUploadErrorFrag.OnActionListener, SelectDocumentFragment.OnActionListener,
        CloseAppFragment.OnActionListener, VerifiedFragment.OnActionListener, SelfieHintFragment.OnActionListener,
        TakeSelfieFragment.OnActionListener, ConfirmSelfieFragment.OnActionListener, SelfieUploadFragment.OnActionListener,
        BaseErrorFragment.OnActionListener, KYCBaseCameraFragment.OnActionListener {
    /**
     * Opened in an external viewer by onTermsAndConditionsSelected.
     */
    public static final String TERMS_AND_CONDITIONS_LINK = "https://sharedfiles.example/terms-of-service.pdf";

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate; each
     * key's value equals its own name.
     */
    private static final String EXTRA_KEY_VERIFIED = "EXTRA_KEY_VERIFIED";
    private static final String EXTRA_KEY_USER_IDENTITY_ID = "EXTRA_KEY_USER_IDENTITY_ID";
    private static final String EXTRA_KEY_VIDEO_TOKEN = "EXTRA_KEY_VIDEO_TOKEN";
    private static final String EXTRA_KEY_FRONT_DOC_TOKEN = "EXTRA_KEY_FRONT_DOC_TOKEN";
    private static final String EXTRA_KEY_BACK_DOC_TOKEN = "EXTRA_KEY_BACK_DOC_TOKEN";
    private static final String EXTRA_KEY_LAST_VERIFIED_REQUIRED_DOC = "EXTRA_KEY_LAST_VERIFIED_REQUIRED_DOC";
    private static final String EXTRA_KEY_LAST_VERIFIED_OPTIONAL_DOC = "EXTRA_KEY_LAST_VERIFIED_OPTIONAL_DOC";

    /**
     * These views are looked up once in onCreate and restyled on every screen change by
     * updateView.
     */
    private MatiToolbar mToolbar;
    private ConstraintLayout mRootView;
    private VerificationProgressBar mVerificationProgress;

    /**
     * One result intent is shared by each finish path. The check extra added in onCreate and the
     * identity id added in setOkAndFinish therefore travel together.
     */
    private Intent mData = new Intent();

    /**
     * Starts from the identity id the Mati singleton holds when the activity is constructed. It is
     * later overwritten by the start, liveness, selfie and done callbacks, or by the saved state.
     */
    private String mUserIdentityId = Mati.getInstance().getIdentityId();
    /**
     * The three tokens stay null until a callback or an upload result supplies them.
     */
    private String mVideoToken = null;
    private String mFrontDocToken = null;
    private String mBackDocToken = null;
    /**
     * Set only by showVerifiedScreen. Once true, the close button and back on the verified screen
     * finish with RESULT_OK instead of opening the exit confirmation.
     */
    private boolean mIsVerified = false;
    /**
     * Latest value delivered by the configurations LiveData observed in onCreate. It is null until
     * the first delivery, and each read in this class checks for that.
     */
    private Configurations mConfigs;

    /**
     * One list of acceptable document types per document step. It starts empty and is replaced by
     * a clone of the configured steps when a run starts and when instance state is restored.
     */
    private SparseArray<List<IdentityDocument.Type>> mVerificationSteps = new SparseArray<>();

    /**
     * Reset to 0 on every start so a new run begins at the first document step.
     */
    private int mLastVerifiedOptionalDoc = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kyc);

        // Added before anything else, so even a cancel result carries the check extra.
        mData.putExtra(MatiLoginManager.EXTRA_KEY_CHECK, "check");
        mToolbar = findViewById(R.id.toolbar);
        mRootView = findViewById(R.id.root);
        mVerificationProgress = findViewById(R.id.progress_verification);

        // SingleClickListener is used so that rapid repeated taps act once, going by its name and
        // its onSingleClick hook.
        mToolbar.setOnCloseClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // After verification, closing counts as finishing successfully.
                if (mIsVerified) {
                    setOkAndFinish();
                } else {
                    // An upload screen currently in the container is told to cancel before the
                    // exit confirmation replaces it.
                    if (getSupportFragmentManager() != null) {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                        if (fragment instanceof DocUploadFrag) {
                            ((DocUploadFrag) fragment).cancelUploading();
                        }
                        if (fragment instanceof VideoUploadFrag) {
                            ((VideoUploadFrag) fragment).cancelUploading();
                        }
                        if (fragment instanceof SelfieUploadFragment) {
                            ((SelfieUploadFragment) fragment).cancelUploading();
                        }
                    }

                    // The exit prompt is pushed onto the back stack. Cancelling it pops back, and
                    // popBackStackIfNeeded then skips past any upload screen that was just
                    // cancelled.
                    replace(CloseAppFragment.newInstance());
                }
            }
        });

        // Bound to this activity's lifecycle. Each new configuration refreshes the logo and the
        // progress steps and becomes the source that onStartVerificationSelected and
        // onRestoreInstanceState clone steps from.
        Mati.getInstance().getConfigurations().observe(this, new Observer<Configurations>() {
            @Override
            public void onChanged(@Nullable Configurations configurations) {
                mConfigs = configurations;
                updateConfigsUI();
            }
        });

        // On recreation the fragment manager restores the current screen by itself, so only the
        // fields are read back here. Only a fresh launch shows the start screen.
        if (savedInstanceState != null) {
            mIsVerified = savedInstanceState.getBoolean(EXTRA_KEY_VERIFIED);
            // A token or id skipped at save time because it was null reads back as null from
            // getString.
            mUserIdentityId = savedInstanceState.getString(EXTRA_KEY_USER_IDENTITY_ID);
            mVideoToken = savedInstanceState.getString(EXTRA_KEY_VIDEO_TOKEN);
            mFrontDocToken = savedInstanceState.getString(EXTRA_KEY_FRONT_DOC_TOKEN);
            mBackDocToken = savedInstanceState.getString(EXTRA_KEY_BACK_DOC_TOKEN);
            mLastVerifiedOptionalDoc = savedInstanceState.getInt(EXTRA_KEY_LAST_VERIFIED_OPTIONAL_DOC);
        } else {
            showStartVerificationScreen();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();

        // replace always adds to the back stack, including for the start screen. A count of 1
        // therefore means only the start screen remains, and back finishes with RESULT_CANCELED
        // instead of leaving an empty container.
        if (count <= 1) {
            setResult(RESULT_CANCELED, mData);
            finish();
        } else {
            Fragment fragment = fragmentManager.findFragmentById(R.id.container);
            // On the verified screen, back completes the flow the same way the close button does.
            if (fragment instanceof VerifiedFragment) {
                setOkAndFinish();
            } else if (fragment instanceof KYCBaseFragment && ((KYCBaseFragment) fragment).backPressAllowed()) {
                // A running upload is cancelled before its screen is popped.
                if (fragment instanceof VideoUploadFrag) {
                    ((VideoUploadFrag) fragment).cancelUploading();
                }
                if (fragment instanceof SelfieUploadFragment) {
                    ((SelfieUploadFragment) fragment).cancelUploading();

                }
                // The pop lands on the previous entry. popBackStackIfNeeded then skips transient
                // upload and confirmation screens and restyles for the screen it stops on.
                super.onBackPressed();
                popBackStackIfNeeded();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        // Leave the camera access error screen once the permission has been granted
        if (fragment instanceof BaseErrorFragment && ((BaseErrorFragment) fragment).isCameraAccessError()
                && hasCameraPermission()) {
            // Uses the same pop-and-skip pair as onBackPressed but without its backPressAllowed
            // check, so the error screen is left even if it blocks back.
            super.onBackPressed();
            popBackStackIfNeeded();
        }
    }

    private boolean hasCameraPermission() {
        // Before API 23 the camera permission is granted at install time, so only API 23 and later
        // need the runtime check.
        return Build.VERSION.SDK_INT < 23 || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Recursive. Each pop exposes an earlier entry, and recursion stops at the first screen
     * outside the list, at a fragment that is not a KYCBaseFragment, or at an empty container.
     * Example: with TakeDocPhotoFrag, ConfirmDocReadableFragment, DocUploadFrag on the stack after
     * a back, DocUploadFrag is popped, then ConfirmDocReadableFragment, and the user lands on
     * TakeDocPhotoFrag.
     */
    private void popBackStackIfNeeded() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.container);
        if (fragment instanceof KYCBaseFragment) {
            if (fragment instanceof DocUploadFrag
                    || fragment instanceof ConfirmDocReadableFragment
                    || fragment instanceof DocumentInfoFragment
                    || fragment instanceof VideoUploadFrag
                    || fragment instanceof ConfirmVideoUploadFrag
                    || fragment instanceof UploadSuccessFrag
                    || fragment instanceof SelfieUploadFragment
                    || fragment instanceof ConfirmSelfieFragment
            ) {
                manager.popBackStackImmediate();
                popBackStackIfNeeded();
            } else {
                // A pop does not go through replace, so the progress and chrome are refreshed here
                // for the screen that was reached.
                mVerificationProgress.setProgress(((KYCBaseFragment) fragment).getVerificationState());
                updateView((KYCBaseFragment) fragment);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_KEY_VERIFIED, mIsVerified);
        // Null values are skipped, and onCreate then reads them back as null.
        if (mUserIdentityId != null) {
            outState.putString(EXTRA_KEY_USER_IDENTITY_ID, mUserIdentityId);
        }
        if (mVideoToken != null) {
            outState.putString(EXTRA_KEY_VIDEO_TOKEN, mVideoToken);
        }
        if (mFrontDocToken != null) {
            outState.putString(EXTRA_KEY_FRONT_DOC_TOKEN, mFrontDocToken);
        }
        if (mBackDocToken != null) {
            outState.putString(EXTRA_KEY_BACK_DOC_TOKEN, mBackDocToken);
        }
        // The document-step counter is saved so a recreated activity resumes at the same step.
        outState.putInt(EXTRA_KEY_LAST_VERIFIED_OPTIONAL_DOC, mLastVerifiedOptionalDoc);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mConfigs != null) {
            // Runs after onCreate. The steps are rebuilt here only if the configuration has
            // already been delivered, and the counter restored in onCreate indexes into them.
            mVerificationSteps = mConfigs.getVerificationSteps().clone();
        }
        // A restored fragment was not shown through replace, so the toolbar, theme and background
        // are applied to it here.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
        if (frag instanceof KYCBaseFragment) {
            updateView((KYCBaseFragment) frag);
        }
    }

    //Start Verification callbacks
    @Override
    public void onStartVerificationSelected(String identity, String frontDocToken, String videoToken) {
        // Takes the values the start screen passes in and restarts the document counter for this
        // run.
        mUserIdentityId = identity;
        mFrontDocToken = frontDocToken;
        mVideoToken = videoToken;
        mLastVerifiedOptionalDoc = 0;
        if (mConfigs != null) {
            // A fresh clone for each run, so the run's step list is separate from the SparseArray
            // held in the configuration.
            mVerificationSteps = mConfigs.getVerificationSteps().clone();
            // ArrayList.toString renders the list for the event. With both checks configured it
            // gives "[liveness, selfie]", and with neither it gives "[]".
            List<String> biometricsList = new ArrayList<>();
            if (mConfigs.hasLivenessVerification()) {
                biometricsList.add("liveness");
            }

            if (mConfigs.hasSelfieVerification()) {
                biometricsList.add("selfie");
            }
            trackEvent("mati_verification_start",
                    new KeyValuePair("biometrics", biometricsList.toString()),
                    new KeyValuePair("language_selected", mConfigs.getLanguage()),
                    new KeyValuePair("sdk_platform", "android_sdk")
            );
        }
        // Without a configuration the step list is not refreshed here and keeps its earlier value,
        // which is empty on a first run.
        showVerificationScreen();
    }

    @Override
    public void onTermsAndConditionsSelected() {
        // Any app that handles ACTION_VIEW for the link may open it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_AND_CONDITIONS_LINK));
        startActivity(browserIntent);
    }

    @Override
    public void onError(int errorCode) {
        // The error screen goes onto the back stack, and its action calls onErrorActionSelected,
        // which pops back to the screen before it.
        replace(BaseErrorFragment.newInstance(errorCode));
    }

    //End Verification callbacks

    //Video verification callbacks
    @Override
    public void onStartRecordingSelected(String identity, String frontDocToken, String videoToken) {
        // The values the hint screen passes in replace the held ones before recording starts.
        mUserIdentityId = identity;
        mFrontDocToken = frontDocToken;
        mVideoToken = videoToken;
        trackEvent("sdk_liveness_start");
        replace(VideoRecordFrag.newInstance());
    }

    @Override
    public void onDocumentCountrySelected(IdentityDocument.Type documentType, Country docIssueCountry, String region) {
        // Hint for the front side, so there is no document identity id yet and the front flag is
        // true. onDelayFinish reuses this screen with the id and false for the back side.
        replace(DocumentHintFragment.newInstance(documentType, docIssueCountry, region, null, true));
    }

    @Override
    public void onVideoRecorded(String path) {
        // The recorded file's path is handed on to the confirm screen, and from there to the
        // upload screen.
        replace(ConfirmVideoUploadFrag.newInstance(path));
    }

    @Override
    public void onVideoUploadConfirmed(String path) {
        trackEvent("sdk_liveness_upload_start");
        replace(VideoUploadFrag.newInstance(path));
    }

    @Override
    public void onVideoUploadSuccess() {
        trackEvent("sdk_liveness_uploaded");
        // After liveness, the selfie step is not offered; the flow goes to the document steps.
        showDocVerificationIfNeeded();
    }

    @Override
    public void onVideoUploadError(String videoToken) {
        // A null token keeps the one already held, so a failed upload does not erase an earlier
        // token.
        if (videoToken != null) {
            mVideoToken = videoToken;
        }
        trackEvent("sdk_input_upload_error", new KeyValuePair("input_type", "liveness"));
        replace(VideoUploadErrorFrag.newInstance());
    }

    @Override
    public void onRetakeVideoSelected() {
        // If the stack ends in record, confirm, upload, error, the pop leaves the error screen,
        // then the skip loop passes upload and confirm and lands on VideoRecordFrag.
        onBackPressed();
    }

    //End video verification callbacks

    //Document verification callbacks
    @Override
    public void onDocumentPhotoTaken(IdentityDocument.Type docType, Country docIssueCountry,
                                     String region, String docIdentityId,
                                     String path, boolean isFrontSide) {
        // The captured image's path and side go to the readability check before anything is
        // uploaded.
        replace(ConfirmDocReadableFragment.newInstance(docType, docIssueCountry,
                region, docIdentityId,
                path, isFrontSide));
    }

    @Override
    public void onConfirmDocTextReadable(IdentityDocument.Type docType, Country docIssueCountry,
                                         String region, String docIdentityId,
                                         String path, boolean isFrontSide) {
        // The document type is sent lower-cased, and the side is sent as "front" or "back".
        trackEvent("sdk_uploading_start",
                new KeyValuePair("doc_side", isFrontSide ? "front" : "back"),
                new KeyValuePair("document_country", docIssueCountry.getName()),
                new KeyValuePair("doc_type", docType.toString().toLowerCase())
        );
        replace(DocUploadFrag.newInstance(docType, docIssueCountry,
                region, docIdentityId,
                path, isFrontSide));
    }

    @Override
    public void onDocumentProcessingConfirmed(IdentityDocument.Type docType, Country docIssueCountry,
                                              String region, String docIdentityId,
                                              String path, boolean isFrontSide) {
        // Sends the same tracking and opens the same upload screen as onConfirmDocTextReadable.
        trackEvent("sdk_uploading_start",
                new KeyValuePair("doc_side", isFrontSide ? "front" : "back"),
                new KeyValuePair("document_country", docIssueCountry.getName()),
                new KeyValuePair("doc_type", docType.toString().toLowerCase())
        );
        replace(DocUploadFrag.newInstance(docType, docIssueCountry,
                region, docIdentityId,
                path, isFrontSide));
    }

    @Override
    public void onDocumentProcessingRejected() {
        // Rejection goes back, and the skip loop passes any confirmation screens on the way.
        onBackPressed();
    }

    @Override
    public void onRetakePhotoRequested() {
        onBackPressed();
    }

    @Override
    public void onDelayFinish(IdentityDocument.Type docType, Country docIssueCountry,
                              String region, String docIdentityId,
                              boolean isFrontSide) {
        // A two-sided document goes to the back-side hint after its front, carrying the document
        // identity id. A back side, or a one-sided document, moves to the next document step.
        // Example: two-sided front, then back hint; two-sided back, then the next step.
        if (docType.bothSidesNeeded() && isFrontSide) {
            replace(DocumentHintFragment.newInstance(docType, docIssueCountry, region, docIdentityId, false));
        } else {
            showDocVerificationIfNeeded();
        }
    }

    //Doc upload callbacks
    @Override
    public void onDocSuccessfullyUploaded(IdentityDocument.Type docType, Country docIssueCountry,
                                          String region, String docIdentityId, String docToken,
                                          boolean isFrontSide) {
        // The side flag decides which token slot this upload fills.
        if (isFrontSide) {
            mFrontDocToken = docToken;
        } else {
            mBackDocToken = docToken;
        }
        trackEvent("sdk_document_uploaded",
                new KeyValuePair("doc_side", isFrontSide ? "front" : "back"),
                new KeyValuePair("document_country", docIssueCountry.getName()),
                new KeyValuePair("doc_type", docType.toString().toLowerCase())
        );
        // The success screen's onDelayFinish then decides between the back side and the next step.
        replace(UploadSuccessFrag.newInstance(docType, docIssueCountry,
                region, docIdentityId,
                isFrontSide));
    }

    @Override
    public void onDocFrontUploadingError(IdentityDocument.Type docType, Country docIssueCountry,
                                         String errorMessage, String frontDocToken) {
        // The token passed with the error replaces the held front token as is.
        mFrontDocToken = frontDocToken;
        trackEvent("sdk_input_upload_error", new KeyValuePair("input_type", "doc_front"),
                new KeyValuePair("document_country", docIssueCountry.getName()),
                new KeyValuePair("doc_type", docType.toString().toLowerCase()));
        // The final flag tells the error screen that the front side failed; the back-side path
        // passes false.
        replace(DocUploadErrorFrag.newInstance(docType, errorMessage, true));
    }

    @Override
    public void onDocBackUploadingError(IdentityDocument.Type docType, Country docIssueCountry,
                                        String errorMessage, String backDocToken) {
        mBackDocToken = backDocToken;
        trackEvent("sdk_input_upload_error", new KeyValuePair("input_type", "doc_back"),
                new KeyValuePair("document_country", docIssueCountry.getName()),
                new KeyValuePair("doc_type", docType.toString().toLowerCase()));
        replace(DocUploadErrorFrag.newInstance(docType, errorMessage, false));
    }

    @Override
    public void onRetakeIneSelected() {
        onBackPressed();
    }

    @Override
    public void onDocumentSelected(Country docIssueCountry, IdentityDocument.Type docType) {
        // CountriesManager decides whether this country and type need a region choice before the
        // hint.
        if (!CountriesManager.getInstance().shouldShowSelectRegion(docIssueCountry, docType)) {
            // No region step, so the flow goes straight to the front-side hint with a null region.
            onDocumentCountrySelected(docType, docIssueCountry, null);
        } else {
            replace(SelectCountryFrag.newInstance(docIssueCountry, docType, true));
        }
    }

    @Override
    public void onStartCapturingSelected(IdentityDocument.Type docType, Country docIssueCountry,
                                         String region, String identityId,
                                         boolean isFrontSide) {
        trackEvent("sdk_document_start",
                new KeyValuePair("doc_side", isFrontSide ? "front" : "back"),
                new KeyValuePair("document_country", docIssueCountry.getName()),
                new KeyValuePair("doc_type", docType.toString().toLowerCase())
        );
        // The camera screen receives the same document context so its photo callback can pass it
        // on.
        replace(TakeDocPhotoFrag.newInstance(docType, docIssueCountry, region, identityId, isFrontSide));
    }

    @Override
    public void onDocPhotoPicked(IdentityDocument.Type docType, Country docIssueCountry,
                                 String region,
                                 String docIdentityId, String filePath,
                                 boolean isFrontSide) {
        // Uses the start event, but a picked photo goes to the info screen instead of the
        // readability check.
        trackEvent("sdk_document_start",
                new KeyValuePair("doc_side", isFrontSide ? "front" : "back"),
                new KeyValuePair("document_country", docIssueCountry.getName()),
                new KeyValuePair("doc_type", docType.toString().toLowerCase())
        );
        replace(DocumentInfoFragment.newInstance(docType,
                docIssueCountry, region, docIdentityId,
                filePath,
                isFrontSide));
    }

    //End document callbacks

    //Start Selfie verification callbacks
    @Override
    public void onStartSelfieSelected(String identity, String frontDocToken, String videoToken) {
        // The values the hint screen passes in replace the held ones before the camera opens.
        mUserIdentityId = identity;
        mFrontDocToken = frontDocToken;
        mVideoToken = videoToken;
        replace(TakeSelfieFragment.newInstance());
    }

    @Override
    public void onSelfiePhotoTaken(String path) {
        replace(ConfirmSelfieFragment.newInstance(path));
    }

    @Override
    public void onConfirmSelfiePhoto(String path) {
        // The path flows from capture, through confirmation, to upload.
        replace(SelfieUploadFragment.newInstance(path));
    }

    @Override
    public void onRetakeSelfiePhotoRequested() {
        onBackPressed();
    }

    @Override
    public void onSelfieUploadSuccess() {
        // Same next step as after liveness, but no event is sent.
        showDocVerificationIfNeeded();
    }

    @Override
    public void onSelfieUploadError(int errorCode) {
        trackEvent("sdk_input_upload_error", new KeyValuePair("input_type", "selfie"));
        // Selfie upload failures use the shared error screen and not a selfie-specific one.
        replace(BaseErrorFragment.newInstance(errorCode));
    }

    // End Selfie verification callbacks

    @Override
    public void onErrorActionSelected() {
        onBackPressed();
    }

    @Override
    public void onDoneClicked(String identity, String frontDocToken, String videoToken) {
        // The final values from the verified screen are stored before the identity id is put into
        // the result.
        mUserIdentityId = identity;
        mFrontDocToken = frontDocToken;
        mVideoToken = videoToken;
        setOkAndFinish();
    }

    @Override
    public void onCancelClicked() {
        onBackPressed();
    }

    @Override
    public void onExitConfirmed() {
        // Finishes as cancelled whatever the back stack holds.
        trackEvent("mati_cancel_confirm");
        setResult(RESULT_CANCELED, mData);
        finish();
    }

    @Override
    public void onCameraAccessDenyClicked() {
        trackEvent("sdk_camera_denied", new KeyValuePair("camera-blocked", true));
        // The camera error screen is the one onResume leaves automatically once permission is
        // granted.
        replace(BaseErrorFragment.newInstance(BaseErrorFragment.ERROR_CODE_CAMERA_ACCESS));
    }

    private void updateConfigsUI() {
        // Called from the observer, which may deliver null.
        if (mConfigs == null) {
            return;
        }
        mToolbar.setLogoUrl(mConfigs.getLogoUrl());
        // The progress bar is told which optional phases this configuration includes.
        mVerificationProgress.hasBiometricStep(mConfigs.hasBiometricVerification());
        mVerificationProgress.hasDocumentStep(mConfigs.hasDocVerification());
    }

    public void disableUserActions() {
        // The whole window ignores touches until enableUserActions clears the flag, so each call
        // must be paired with it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public void enableUserActions() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void showVerifiedScreen() {
        // The flag is set first so that close and back finish with RESULT_OK from here on.
        mIsVerified = true;
        mToolbar.hideBackButton();
        trackEvent("mati_verification_finished");
        replace(VerifiedFragment.newInstance());
    }

    private void setOkAndFinish() {
        // The identity id is added only on success; cancel results carry just the check extra.
        mData.putExtra(MatiLoginManager.EXTRA_KEY_IDENTITY_ID, mUserIdentityId);
        setResult(RESULT_OK, mData);
        finish();
        // Called after finish so that the exit slides down instead of using the default
        // transition.
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    private void replace(@NonNull KYCBaseFragment kycFragment) {
        replace(kycFragment, true);
    }

    private void replace(@NonNull KYCBaseFragment kycFragment, boolean addToBackStack) {
        // The class name is the tag, so every screen type has one fixed tag.
        String tag = kycFragment.getClass().getName();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Without the back-stack flag there are no custom animations, but the entry is still added
        // to the back stack below.
        if (addToBackStack) {
            transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow,
                    R.anim.slide_in_from_left, R.anim.slide_out_to_right_slow);
        }
        // commitAllowingStateLoss lets callbacks that arrive after state is saved still navigate.
        // Such a transaction can be lost if the activity is recreated.
        transaction.replace(R.id.container, kycFragment, tag).addToBackStack(tag).commitAllowingStateLoss();
        // Runs the transaction now so that the new fragment is already in the container for any
        // findFragmentById that follows.
        fragmentManager.executePendingTransactions();
        updateView(kycFragment);

        mVerificationProgress.setProgress(kycFragment.getVerificationState());
    }

    /**
     * From API 23 the status bar gets dark icons on a light colour. Older versions cannot darken
     * the icons and use a different light colour instead.
     */
    public void setLightStatusBar(View view){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = view.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.matiColorPrimaryDarkThemeLightV23));
        }
        else {
            getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.matiColorPrimaryDarkThemeLight));
        }
    }

    public void clearLightStatusBar(View view){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Resetting the toolbar's system UI flags to 0 drops the light status bar flag that
            // setLightStatusBar added.
            mToolbar.setSystemUiVisibility(0);
        }

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.matiColorPrimaryDarkThemeDark));
    }

    /**
     * Applied for every screen shown, whether through replace, a pop or a restore, so each
     * screen's look depends only on its type and its own flags.
     */
    public void updateView(@NonNull KYCBaseFragment kycFragment) {
        // Full-screen camera and preview screens hide the toolbar.
        if (kycFragment instanceof TakeSelfieFragment
                || kycFragment instanceof ConfirmSelfieFragment
                || kycFragment instanceof TakeDocPhotoFrag
                || kycFragment instanceof DocumentInfoFragment
                || kycFragment instanceof ConfirmDocReadableFragment) {
            mToolbar.setVisibility(View.GONE);
        } else {
            mToolbar.setVisibility(View.VISIBLE);
        }

        int windowBackgroundColor;
        // Capture, preview and upload screens use the dark theme; all other screens use the light
        // one.
        if (kycFragment instanceof TakeDocPhotoFrag || kycFragment instanceof DocUploadFrag
                || kycFragment instanceof DocumentInfoFragment
                || kycFragment instanceof ConfirmDocReadableFragment
                || kycFragment instanceof VideoRecordFrag || kycFragment instanceof TakeSelfieFragment
                || kycFragment instanceof SelfieUploadFragment || kycFragment instanceof ConfirmSelfieFragment) {
            mToolbar.changeTheme(false);
            clearLightStatusBar(mToolbar);
            windowBackgroundColor = R.color.matiBackgroundColorDark;
            mVerificationProgress.setDarkMode();
        } else {

            mToolbar.changeTheme(true);
            setLightStatusBar(mToolbar);

            windowBackgroundColor = R.color.matiBackgroundColorLight;
            mVerificationProgress.setLightMode();
        }
        // The back arrow follows the screen's backPressAllowed, the same check onBackPressed
        // applies.
        if (!kycFragment.backPressAllowed()) {
            mToolbar.hideBackButton();
        } else {
            mToolbar.showBackButton();
        }
        // The exit prompt hides its own close button, so close cannot stack a second prompt.
        if (kycFragment instanceof CloseAppFragment) {
            mToolbar.hideCloseButton();
        } else {
            mToolbar.showCloseButton();
        }

        if (kycFragment.isShowVerificationProgress()) {
            showVerificationProgress();
        } else {
            hideVerificationProgress();
        }
        // The colour resource chosen above is resolved and applied last.
        mRootView.setBackgroundColor(ContextCompat.getColor(this, windowBackgroundColor));
    }

    /**
     * Public accessors for the flow's current identity id and tokens.
     */
    public String getUserIdentityId() {
        return mUserIdentityId;
    }

    public String getVideoToken() {
        return mVideoToken;
    }

    public String getFrontDocToken() {
        return mFrontDocToken;
    }

    public String getBackDocToken() {
        return mBackDocToken;
    }

    private void showStartVerificationScreen() {
        // Committed without animations, yet still on the back stack, as onBackPressed expects.
        replace(new StartVerificationFragment(), false);
    }

    private void showVerificationScreen() {
        // If no biometric screen is configured, the flow goes straight to the document steps.
        if (!showBiometricVerificationIfNeeded()) {
            showDocVerificationIfNeeded();
        }
    }

    private boolean showBiometricVerificationIfNeeded() {
        // Liveness takes precedence, and the selfie is tried only when liveness is not configured.
        boolean hasBiometricVerification = showLivenessVerificationIfNeeded();
        if (!hasBiometricVerification) {
            hasBiometricVerification = showSelfieVerificationIfNeeded();
        }
        return hasBiometricVerification;
    }

    private boolean showLivenessVerificationIfNeeded() {
        // Reads the LiveData's current value directly instead of mConfigs.
        Configurations configurations = Mati.getInstance().getConfigurations().getValue();
        if (configurations != null) {
            if (configurations.hasLivenessVerification()) {
                replace(VideoHintFragment.newInstance());
                return true;
            }
        }
        return false;
    }

    private boolean showSelfieVerificationIfNeeded() {
        Configurations configurations = Mati.getInstance().getConfigurations().getValue();
        if (configurations != null) {
            if (configurations.hasSelfieVerification()) {
                replace(SelfieHintFragment.newInstance());
                return true;
            }
        }
        return false;
    }

    /**
     * mLastVerifiedOptionalDoc is both the count of document steps already shown and the position
     * of the next one. With two steps the calls show position 0, then position 1, and the third
     * call reaches size() and shows the verified screen. With no steps the first call goes
     * straight to the verified screen.
     */
    private void showDocVerificationIfNeeded() {
        if (mLastVerifiedOptionalDoc == mVerificationSteps.size()) {
            showVerifiedScreen();
            return;
        }

        // The steps keep their server index as key, which may skip numbers, so they are read by
        // position. The counter is advanced after the screen is shown and is saved with the
        // instance state.
        replace(SelectDocumentFragment.newInstance(mVerificationSteps.valueAt(mLastVerifiedOptionalDoc)));
        mLastVerifiedOptionalDoc++;
    }

    private void showVerificationProgress() {
        // The progress bar is shown or hidden per screen from updateView.
        mVerificationProgress.setVisibility(View.VISIBLE);
    }

    private void hideVerificationProgress() {
        mVerificationProgress.setVisibility(View.GONE);
    }

    public void updateVerificationProgress() {
        // Refreshes the progress bar's texts without changing its step.
        mVerificationProgress.updateTexts();
    }
}
