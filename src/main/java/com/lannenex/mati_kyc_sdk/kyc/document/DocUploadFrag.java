/*
 * Shows a loading screen while one photo of an identity document is compressed, uploaded and its
 * result handed to the hosting activity. All work starts in onCreate from the arguments stored by
 * newInstance, so the upload begins before any view exists. For the front side, a new document is
 * submitted with the issuing country and region, and on success the document id and token from the
 * server are passed on. For the back side, the picture is attached to an existing document id
 * instead. The pending request handle is kept so onDestroy can cancel it, and late results are
 * dropped once the activity is destroyed or the listener is detached.
 */
package com.lannenex.mati_kyc_sdk.kyc.document;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.models.Country;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.SubmitNewDocumentRequest;
import com.lannenex.mati_kyc_sdk.server.request.UploadNewPictureRequest;
import com.lannenex.mati_kyc_sdk.server.response.CardOCRResponse;
import com.lannenex.mati_kyc_sdk.utils.DebugLogger;
import com.lannenex.mati_kyc_sdk.utils.ImageCompressUtil;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

import java.io.File;

public class DocUploadFrag extends KYCBaseFragment implements DocumentInterface {

    private static final String EXTRA_KEY_DOC_ISSUE_COUNTRY = "EXTRA_KEY_DOC_ISSUE_COUNTRY";
    private static final String EXTRA_KEY_DOC_ISSUE_REGION = "EXTRA_KEY_DOC_ISSUE_REGION";
    private static final String EXTRA_KEY_DOC_IDENTITY_ID = "EXTRA_KEY_DOC_IDENTITY_ID";
    private static final String EXTRA_KEY_PHOTO_PATH = "EXTRA_KEY_PHOTO_PATH";
    private static final String EXTRA_KEY_FRONT_SIDE = "EXTRA_KEY_FRONT_SIDE";
    private static final String EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE";
    /**
     * Passed to ImageCompressUtil.compressImage as its size limit and quality; how they are
     * applied is decided there.
     */
    private static final int DOCUMENT_IMAGE_MAX_SIZE = 2048;
    private static final int DOCUMENT_IMAGE_QUALITY = 25;

    /**
     * This default is replaced in onCreate by the type read back from the arguments.
     */
    private IdentityDocument.Type mDocType = IdentityDocument.Type.NATIONAL_ID;
    private Country mDocIssueCountry;
    private String mDocIssueRegion;
    private String mDocIdentityId;
    private String mPhotoPath;
    private boolean mIsFrontSide = false;
    private OnActionListener mOnActionListener;
    /**
     * Handle of the request in flight. It is set when a request starts and cleared first thing in
     * either callback, so a non-null value means a request may still be pending for
     * cancelUploading.
     */
    private RequestManager.Cancelable mCancelable;

    /**
     * The type is stored by its id string and the country as a Serializable; onCreate reads both
     * back. pDocIdentityId may be null for the front side but must be non-null for the back side,
     * or uploadDocument throws. pPhotoPath is the local image file that will be compressed and
     * sent.
     */
    public static DocUploadFrag newInstance(
            IdentityDocument.Type pDocType,
            Country pDocIssueCountry,
            String pRegion,
            String pDocIdentityId,
            String pPhotoPath,
            boolean isFrontSide) {
        DocUploadFrag fragment = new DocUploadFrag();

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_TYPE, pDocType.getId());
        bundle.putSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY, pDocIssueCountry);
        bundle.putString(EXTRA_KEY_DOC_ISSUE_REGION, pRegion);
        bundle.putString(EXTRA_KEY_DOC_IDENTITY_ID, pDocIdentityId);
        bundle.putString(EXTRA_KEY_PHOTO_PATH, pPhotoPath);
        bundle.putBoolean(EXTRA_KEY_FRONT_SIDE, isFrontSide);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement OnActionListener; any other host fails here with a
        // ClassCastException.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The assert only runs when Java assertions are enabled; the arguments are expected to
        // come from newInstance.
        assert getArguments() != null;

        mDocType = IdentityDocument.Type.fromId(getArguments().getString(EXTRA_KEY_TYPE));
        mDocIssueCountry = (Country) getArguments().getSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY);
        mDocIssueRegion = getArguments().getString(EXTRA_KEY_DOC_ISSUE_REGION);
        mDocIdentityId = getArguments().getString(EXTRA_KEY_DOC_IDENTITY_ID);
        mIsFrontSide = getArguments().getBoolean(EXTRA_KEY_FRONT_SIDE);
        mPhotoPath = getArguments().getString(EXTRA_KEY_PHOTO_PATH);

        // Each time onCreate runs for this instance, a compression and upload start here, before
        // onCreateView.
        uploadDocument();
    }

    private void uploadDocument() {
        // Without a KYCActivity nothing is compressed or sent, and the listener is never called.
        KYCActivity activity = getKYCActivity();
        if (activity == null) {
            return;
        }

        // mPhotoPath is replaced by the path compressImage returns, and the original file name is
        // passed along for the output. Both requests below upload the returned path, not the
        // original.
        mPhotoPath = ImageCompressUtil.compressImage(
                getKYCActivity(),
                mPhotoPath,
                DOCUMENT_IMAGE_MAX_SIZE,
                DOCUMENT_IMAGE_QUALITY,
                new File(mPhotoPath).getName()
        );

        if (mIsFrontSide) {
            assert mDocIssueCountry != null;
            // The callback uses the local activity captured here, not a fresh getKYCActivity()
            // lookup, to check whether the screen is still alive.
            mCancelable = RequestManager.getInstance().privateLongRequest(
                    new SubmitNewDocumentRequest<>(
                            Mati.getInstance().getClientId(),
                            activity.getUserIdentityId(),
                            null,
                            mDocIssueCountry.getCode(),
                            mDocIssueRegion,
                            mDocType.getId(),
                            "front",
                            mPhotoPath,
                            CardOCRResponse.class
                    ),
                    new RequestManager.Callback<CardOCRResponse>() {
                        @Override
                        public void callback(CardOCRResponse pResponse) {
                            mCancelable = null;
                            // mCancelable is cleared even when the result is ignored. A result is
                            // ignored once the activity is destroyed or onDetach has cleared the
                            // listener.
                            if (activity.isDestroyed() || mOnActionListener == null) {
                                return;
                            }

                            final IdentityDocument identityDocument = pResponse.getIdentityDocument();

                            // Success needs both the flag and a document object. A successful
                            // response with no document falls through to the branches below and,
                            // unless it is a connection error, is reported as a front-side error.
                            if (pResponse.isSuccess() && identityDocument != null) {
                                mOnActionListener.onDocSuccessfullyUploaded(
                                        mDocType,
                                        mDocIssueCountry,
                                        mDocIssueRegion,
                                        identityDocument.getId(),
                                        pResponse.getToken(),
                                        true
                                );
                            } else if (pResponse.isInternetConnectionError()) {
                                // Connection failures go to the generic onError with the response
                                // code, not to the side-specific error handler.
                                mOnActionListener.onError(pResponse.getResponseCode());
                            } else {
                                mOnActionListener.onDocFrontUploadingError(
                                        mDocType,
                                        mDocIssueCountry,
                                        pResponse.getErrorMessage(),
                                        pResponse.getToken()
                                );
                            }
                        }
                    }
            );
        } else {
            // A back-side upload needs the id produced by the front-side upload. Without it,
            // onCreate itself throws before any request is made.
            if (mDocIdentityId == null) {
                throw new IllegalArgumentException("Doc identity id cannot be null here");
            }

            assert mDocIssueCountry != null;

            mCancelable = RequestManager.getInstance().privateLongRequest(
                    new UploadNewPictureRequest<>(
                            Mati.getInstance().getClientId(),
                            null,
                            mDocIdentityId,
                            mDocType.getId(),
                            "back",
                            mPhotoPath,
                            CardOCRResponse.class
                    ),
                    new RequestManager.Callback<CardOCRResponse>() {
                        @Override
                        public void callback(CardOCRResponse pResponse) {
                            mCancelable = null;

                            if (activity.isDestroyed() || mOnActionListener == null) {
                                return;
                            }

                            // Only the success flag is checked here. The listener gets null id and
                            // token with isFrontSide false, because the document already exists.
                            if (pResponse.isSuccess()) {
                                mOnActionListener.onDocSuccessfullyUploaded(
                                        mDocType,
                                        mDocIssueCountry,
                                        mDocIssueRegion,
                                        null,
                                        null,
                                        false
                                );
                            } else if (pResponse.isInternetConnectionError()) {
                                mOnActionListener.onError(pResponse.getResponseCode());
                            } else {
                                mOnActionListener.onDocBackUploadingError(
                                        mDocType,
                                        mDocIssueCountry,
                                        pResponse.getErrorMessage(),
                                        pResponse.getToken()
                                );
                            }
                        }
                    }
            );
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_progress_bar, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView imageView = view.findViewById(R.id.loading_iv_progress_bar_layout);
        TextView titleTV = view.findViewById(R.id.title_tv_progress_bar_layout);

        // The GIF is loaded without memory or disk caching, so it is decoded again each time the
        // view is created.
        titleTV.setTextColor(ContextCompat.getColor(view.getContext(), R.color.matiPrimaryTextInverse));
        titleTV.setText(Strings.get(R.string.label_uploading));

        Glide.with(view.getContext())
                .asGif()
                .load(R.raw.progress_bar_black)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    @Override
    public void onDetach() {
        // Clearing the listener makes any callback that arrives after detach return without
        // reporting.
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    protected boolean backPressAllowed() {
        // Back navigation is refused while the upload screen is shown.
        return false;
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
    public IdentityDocument.Type getDocumentType() {
        return mDocType;
    }

    /**
     * Does nothing when no request was started, or after a callback has already cleared
     * mCancelable.
     */
    public void cancelUploading() {
        DebugLogger.log("ine uploading cancel");
        if (mCancelable != null) {
            mCancelable.cancel();
            DebugLogger.log("canceled " + mCancelable);
        }
    }

    @Override
    public void onDestroy() {
        // Leaving this screen for good cancels any upload still pending, before the base class
        // tears down.
        cancelUploading();
        super.onDestroy();
    }

    /**
     * Implemented by the hosting context, as cast in onAttach. For onDocSuccessfullyUploaded, the
     * front side passes the new document id and token, while the back side passes null for both.
     */
    public interface OnActionListener {
        void onDocSuccessfullyUploaded(
                IdentityDocument.Type docType,
                Country docIssueCountry,
                String region,
                String identityId,
                String token,
                boolean isFrontSide
        );

        void onDocFrontUploadingError(
                IdentityDocument.Type docType,
                Country docIssueCountry,
                String errorMessage,
                String token
        );

        void onDocBackUploadingError(
                IdentityDocument.Type docType,
                Country docIssueCountry,
                String errorMessage,
                String token
        );

        void onError(int responseCode);
    }
}
