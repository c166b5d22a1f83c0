/*
 * Uploads one or two photos of an identity document and reports the outcome to the host. onCreate
 * starts the chain. The front photo goes out in a SubmitNewDocumentRequest, and when mType needs
 * both sides, the back photo follows in an UploadNewPictureRequest tied to the id of the document
 * returned for the front. Each returned document is stored through
 * IdentityVerificationHelper.saveDocument. While a host is attached, each path through the
 * callbacks ends in a single onSuccessfullyUploaded or onUploadingError. Pending requests are kept
 * as Cancelables so that onDestroy can cancel them.
 */
package com.lannenex.mati_kyc_sdk.kyc.ine;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.IdentityVerificationHelper;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.SubmitNewDocumentRequest;
import com.lannenex.mati_kyc_sdk.server.request.UploadNewPictureRequest;
import com.lannenex.mati_kyc_sdk.server.response.CardOCRResponse;
import com.lannenex.mati_kyc_sdk.utils.DebugLogger;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;

import java.util.ArrayList;
import java.util.List;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class DocumentUploadingFragment extends KYCBaseFragment {

    private final static String EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE";
    private final static String EXTRA_KEY_PHOTO_PATH_FRONT = "EXTRA_KEY_PHOTO_PATH_FRONT";
    private final static String EXTRA_KEY_PHOTO_PATH_BACK= "EXTRA_KEY_PHOTO_PATH_BACK";

    private OnActionListener mOnActionListener;
    /**
     * Holds the request currently in flight. Each callback clears the list first, and the front
     * callback may then add the back request, so the list never has more than one entry.
     */
    private List<RequestManager.Cancelable> mCancelables = new ArrayList<>();
    /**
     * Placeholder until onCreate replaces it with the type read from the arguments.
     */
    private IdentityDocument.Type mType = IdentityDocument.Type.NATIONAL_ID;

    public static DocumentUploadingFragment newInstance(IdentityDocument.Type pType, String pPhotoPath) {
        // The single-photo factory stores no back path, and getString would then return null for
        // it. Types that need both sides are rejected here with a RuntimeException, because the
        // back upload in onCreate would otherwise be sent with a null path.
        if(pType.bothSidesNeeded()){
            throw new RuntimeException("Front and back side pictures needed");
        }
        DocumentUploadingFragment fragment = new DocumentUploadingFragment();
        Bundle bundle = new Bundle();
        // The type is stored as its id string and turned back into the enum with Type.fromId in
        // onCreate.
        bundle.putString(EXTRA_KEY_TYPE, pType.getId());
        bundle.putString(EXTRA_KEY_PHOTO_PATH_FRONT, pPhotoPath);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stores both paths. The back path is read only when the type needs both sides; otherwise it
     * is ignored.
     */
    public static DocumentUploadingFragment newInstance(IdentityDocument.Type pType, String pFrontPhotoPath, String pBackPhotoPath) {
        DocumentUploadingFragment fragment = new DocumentUploadingFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_TYPE, pType.getId());
        bundle.putString(EXTRA_KEY_PHOTO_PATH_FRONT, pFrontPhotoPath);
        bundle.putString(EXTRA_KEY_PHOTO_PATH_BACK, pBackPhotoPath);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context pContext) {
        super.onAttach(pContext);
        mOnActionListener = (OnActionListener) pContext;
    }

    @Override
    public void onDetach() {
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        mType = IdentityDocument.Type.fromId(getArguments().getString(EXTRA_KEY_TYPE));
        final String frontPhotoPath = getArguments().getString(EXTRA_KEY_PHOTO_PATH_FRONT);
        final String backPhotoPath = getArguments().getString(EXTRA_KEY_PHOTO_PATH_BACK);
        // The upload starts in onCreate rather than onCreateView, so it belongs to the fragment
        // instance and not to its view. The front side is sent with the client id, the user's
        // identity id, the type id and the side label "front".
        mCancelables.add(RequestManager.getInstance().privateLongRequest(new SubmitNewDocumentRequest<>(Mati.getInstance().getClientId(), IdentityVerificationHelper.getUserIdentityId(), mType.getId(), "front", frontPhotoPath, CardOCRResponse.class), new RequestManager.Callback<CardOCRResponse>() {
            @Override
            public void callback(CardOCRResponse pResponse) {
                DebugLogger.log("ine uploading response 1");
                // The front request has finished, so its Cancelable is dropped before any
                // follow-up request is added.
                mCancelables.clear();
                if(pResponse.isSuccess()){
                    final IdentityDocument identityDocument = pResponse.getIdentityDocument();
                    // Example: for a two-sided type, a successful front response that carries a
                    // document saves it and then sends the back photo under
                    // identityDocument.getId(). For a one-sided type, the host is told of success
                    // at once.
                    if(identityDocument != null){
                        IdentityVerificationHelper.saveDocument(identityDocument);
                        if(mType.bothSidesNeeded()){
                            // The back photo is attached to the document created by the front
                            // upload, using that document's id and the side label "back".
                            mCancelables.add(RequestManager.getInstance().privateLongRequest(new UploadNewPictureRequest<>(Mati.getInstance().getClientId(), identityDocument.getId(), mType.getId(), "back", backPhotoPath, CardOCRResponse.class), new RequestManager.Callback<CardOCRResponse>() {
                                @Override
                                public void callback(CardOCRResponse pResponse) {
                                    DebugLogger.log("ine uploading response 2");
                                    mCancelables.clear();
                                    if(pResponse.isSuccess()){
                                        IdentityDocument identityDocument = pResponse.getIdentityDocument();
                                        // Here a missing document does not turn a successful
                                        // response into an error; the host is still told the
                                        // upload succeeded.
                                        if(identityDocument != null){
                                            IdentityVerificationHelper.saveDocument(identityDocument);
                                        }
                                        if(mOnActionListener != null){
                                            mOnActionListener.onSuccessfullyUploaded(mType);
                                        }
                                    } else {
                                        if(mOnActionListener != null){
                                            mOnActionListener.onUploadingError(mType, pResponse.getErrorMessage());
                                        }
                                    }
                                }
                            }));
                        } else {
                            if(mOnActionListener != null){
                                mOnActionListener.onSuccessfullyUploaded(mType);
                            }
                        }

                    } else {
                        // A successful front response without a document is reported as an error
                        // with a null message, which the @Nullable parameter of onUploadingError
                        // allows.
                        if(mOnActionListener != null){
                            mOnActionListener.onUploadingError(mType, null);
                        }
                    }
                } else {
                    if(mOnActionListener != null){
                        mOnActionListener.onUploadingError(mType, pResponse.getErrorMessage());
                    }
                }

            }
        }));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater pLayoutInflater, @Nullable ViewGroup pViewGroup, @Nullable Bundle pBundle) {
        View view = pLayoutInflater.inflate(R.layout.fragment_uploading, pViewGroup, false);
        // Retake hands control to the host. Pending requests are cancelled only through
        // cancelUploading or onDestroy, not by this click.
        view.findViewById(R.id.action_retake).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                if(mOnActionListener != null){
                    mOnActionListener.onRetakeFromUploading(mType);
                }
            }
        });
        return view;
    }

    public void cancelUploading(){
        DebugLogger.log("ine uploading cancel");
        // Cancels every request still listed. Once a callback has cleared the list, there is
        // nothing left to cancel.
        for(RequestManager.Cancelable cancelable : mCancelables){
            DebugLogger.log("canceled " + cancelable);
            cancelable.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any request still pending when the fragment is destroyed.
        cancelUploading();
        super.onDestroy();
    }

    public String getTitle() {
        return "";
    }

    public String getDescription() {
        return "";
    }

    public String getActionName() {
        return "";
    }

    @Nullable
    public View.OnClickListener getOnActionClickListener() {
        // No action-button handler is returned, and back presses are refused below, so the retake
        // button is the only exit from this screen wired here.
        return null;
    }

    public interface OnActionListener {
        void onSuccessfullyUploaded(IdentityDocument.Type pType);
        void onUploadingError(IdentityDocument.Type pType, @Nullable String pErrorMessage);
        void onRetakeFromUploading(IdentityDocument.Type pType);
    }

    @Override
    protected boolean backPressAllowed() {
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
}
