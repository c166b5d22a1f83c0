/*
 * Uploads a document photo, or a front and back pair, as soon as the fragment is created, and
 * shows an uploading message with a retake button meanwhile. The front photo is sent first with
 * the user identity id. Its response carries the identity document whose id the back upload needs,
 * so the two requests must run in that order. Each result goes to the host through
 * OnActionListener with the document type and required flag. Requests still held in mCancelables
 * are cancelled in onDestroy.
 */
package com.lannenex.mati_kyc_sdk.kyc.document;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument.Type;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.SubmitNewDocumentRequest;
import com.lannenex.mati_kyc_sdk.server.request.UploadNewPictureRequest;
import com.lannenex.mati_kyc_sdk.server.response.CardOCRResponse;
import com.lannenex.mati_kyc_sdk.utils.DebugLogger;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;

import java.util.ArrayList;
import java.util.List;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class DocumentUploadingFragment
        extends KYCBaseFragment
        implements DocumentInterface {

    private static final String EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE";
    private static final String EXTRA_KEY_PHOTO_PATH_FRONT = "EXTRA_KEY_PHOTO_PATH_FRONT";
    private static final String EXTRA_KEY_PHOTO_PATH_BACK = "EXTRA_KEY_PHOTO_PATH_BACK";
    private static final String EXTRA_KEY_REQUIRED = "EXTRA_KEY_REQUIRED";

    private OnActionListener mOnActionListener;
    /**
     * Holds only requests that are still in flight. Each callback clears the list before anything
     * new is added, so it holds at most the one request currently pending.
     */
    private List<RequestManager.Cancelable> mCancelables = new ArrayList<>();
    /**
     * These defaults stay in place if onCreate returns early because no KYC activity is available.
     */
    private Type mType = Type.NATIONAL_ID;
    private boolean mIsRequired = false;

    public static DocumentUploadingFragment newInstance(Type pType,
                                                        boolean pIsRequired,
                                                        String pPhotoPath) {
        // Refuses types that need both sides, because this factory stores no back photo path.
        if (pType.bothSidesNeeded())
            throw new RuntimeException("Front and back side pictures needed");

        DocumentUploadingFragment fragment = new DocumentUploadingFragment();

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_TYPE, pType.getId());
        bundle.putString(EXTRA_KEY_PHOTO_PATH_FRONT, pPhotoPath);
        bundle.putBoolean(EXTRA_KEY_REQUIRED, pIsRequired);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The back path is stored without a check. It is only read when the type needs both sides.
     */
    public static DocumentUploadingFragment newInstance(Type pType,
                                                        boolean pIsRequired,
                                                        String pFrontPhotoPath,
                                                        String pBackPhotoPath) {
        DocumentUploadingFragment fragment = new DocumentUploadingFragment();

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_TYPE, pType.getId());
        bundle.putString(EXTRA_KEY_PHOTO_PATH_FRONT, pFrontPhotoPath);
        bundle.putString(EXTRA_KEY_PHOTO_PATH_BACK, pBackPhotoPath);
        bundle.putBoolean(EXTRA_KEY_REQUIRED, pIsRequired);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnActionListener, otherwise this cast throws ClassCastException.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onDetach() {
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KYCActivity activity = getKYCActivity();
        // Without an activity, no request is sent and mType and mIsRequired keep their defaults.
        if (activity == null)
            return;

        mType = Type.fromId(getArguments().getString(EXTRA_KEY_TYPE));
        mIsRequired = getArguments().getBoolean(EXTRA_KEY_REQUIRED);
        String frontPhotoPath = getArguments().getString(EXTRA_KEY_PHOTO_PATH_FRONT);
        // backPhotoPath is null when the single-photo factory was used. It is only read inside the
        // both-sides branch below.
        String backPhotoPath = getArguments().getString(EXTRA_KEY_PHOTO_PATH_BACK);

        /*Step 1. Do ocr card request*/
        mCancelables.add(RequestManager.getInstance().privateLongRequest(
                new SubmitNewDocumentRequest<CardOCRResponse>(Mati.getInstance().getClientId(),
                        activity.getUserIdentityId(),
                        mType.getId(),
                        "front",
                        frontPhotoPath,
                        CardOCRResponse.class),
                new RequestManager.Callback<CardOCRResponse>() {
                    @Override
                    public void callback(CardOCRResponse pResponse) {
                        // The front request has finished, so its Cancelable is dropped before the
                        // back request can be queued.
                        mCancelables.clear();
                        if (pResponse.isSuccess()) {
                            /*Step 2. Upload back card photo*/
                            IdentityDocument identityDocument = pResponse.getIdentityDocument();
                            // A successful response without an identity document is reported as an
                            // error with a null message, because there is no document id to attach
                            // the back photo to.
                            if (identityDocument != null) {
                                // Example: for a two-sided type, a successful front upload returns
                                // a document whose id goes into UploadNewPictureRequest together
                                // with the back path, and onSuccessfullyUploaded is called only
                                // when that second response succeeds. A one-sided type reports
                                // success right after the front upload.
                                if (mType.bothSidesNeeded()) {
                                    mCancelables.add(RequestManager.getInstance().privateLongRequest(
                                            new UploadNewPictureRequest<CardOCRResponse>(Mati.getInstance().getClientId(),
                                                    identityDocument.getId(),
                                                    mType.getId(),
                                                    "back",
                                                    backPhotoPath,
                                                    CardOCRResponse.class),
                                            new RequestManager.Callback<CardOCRResponse>() {
                                                @Override
                                                public void callback(CardOCRResponse pResponse) {
                                                    // Removes the back request from the list once it has
                                                    // answered, whatever the outcome.
                                                    mCancelables.clear();
                                                    // A failed back upload is reported with the
                                                    // response's error message, the same way as a failed
                                                    // front upload.
                                                    if (pResponse.isSuccess()) {
                                                        /*Uploaded documents OK*/
                                                        if (mOnActionListener != null)
                                                            mOnActionListener.onSuccessfullyUploaded(mType, mIsRequired);
                                                    } else {
                                                        /*Error*/
                                                        if (mOnActionListener != null)
                                                            mOnActionListener.onUploadingError(mType, mIsRequired, pResponse.getErrorMessage());
                                                    }
                                                }
                                            }));
                                } else {
                                    /*Doesn't need back side photo*/
                                    if (mOnActionListener != null)
                                        mOnActionListener.onSuccessfullyUploaded(mType, mIsRequired);
                                }
                            } else {
                                /*Error uploading*/
                                if (mOnActionListener != null)
                                    mOnActionListener.onUploadingError(mType, mIsRequired, null);
                            }
                        } else {
                            /*Error uploading*/
                            if (mOnActionListener != null)
                                mOnActionListener.onUploadingError(mType, mIsRequired, pResponse.getErrorMessage());
                        }
                    }
                }));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The info and retake texts are set in code from Strings rather than taken from the
        // layout.
        View view = inflater.inflate(R.layout.fragment_uploading, container, false);

        ((TextView) view.findViewById(R.id.label_info)).setText(Strings.get(R.string.desc_uploading));

        /*Retake selected document*/
        TextView retake = view.findViewById(R.id.action_retake);
        // Retake reports the type and required flag so the host knows which document to capture
        // again. The button is available while the uploads are still running.
        retake.setText(Strings.get(R.string.retake));
        retake.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                if (mOnActionListener != null)
                    mOnActionListener.onRetakeFromUploading(mType, mIsRequired);
            }
        });

        return view;
    }

    /**
     * Cancels every tracked request but does not clear mCancelables. It is public, so the host can
     * stop the uploads as well as onDestroy.
     */
    public void cancelUploading() {
        DebugLogger.log("ine uploading cancel");
        for (RequestManager.Cancelable cancelable : mCancelables) {
            DebugLogger.log("canceled " + cancelable);
            cancelable.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // Runs before onDetach clears the listener, so pending requests are asked to stop while
        // the fragment still exists.
        cancelUploading();
        super.onDestroy();
    }

    @Override
    public Type getDocumentType() {
        return mType;
    }

    public boolean isRequired() {
        return mIsRequired;
    }

    public int getPosition() {
        return 2;
    }

    public String getTitle() {
        return "";
    }

    public String getDescription() {
        return "";
    }

    public String getActionName() {
        // Returns an empty action name and no click listener, unlike the error screen, which
        // offers retake through these two methods.
        return "";
    }

    @Nullable
    public View.OnClickListener getOnActionClickListener() {
        return null;
    }

    public interface OnActionListener {
        void onSuccessfullyUploaded(Type pType, boolean pIsRequired);

        void onUploadingError(Type pType, boolean pIsRequired, @Nullable String pErrorMessage);

        void onRetakeFromUploading(Type pType, boolean pIsRequired);
    }

    @Override
    protected boolean backPressAllowed() {
        // Back presses are refused while uploads may be in progress.
        return false;
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState() {
        return VerificationProgressBar.VerificationState.DOCUMENT;
    }

    @Override
    protected boolean isShowVerificationProgress() {
        // Shows the verification progress bar in its DOCUMENT state during the upload.
        return true;
    }
}
