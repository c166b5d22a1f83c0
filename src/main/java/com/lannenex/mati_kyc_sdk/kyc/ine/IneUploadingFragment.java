/*
 * Uploads both sides of an INE card photo as a two-step server chain and reports the outcome to
 * the hosting activity. onCreate submits the front image under the current user identity. When
 * that response carries a document, the document is saved through IdentityVerificationHelper and
 * its id is used to upload the back image. The handle of each started request is kept in
 * mCancelables and the list is cleared when that request's callback runs, so cancelUploading and
 * onDestroy cancel the step still pending. Results and retake requests go to the OnActionListener,
 * which is the attached Context.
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

public class IneUploadingFragment extends KYCBaseFragment {

    /**
     * Argument keys for the two local photo paths; newInstance writes them and onCreate reads them
     * back.
     */
    private static final String EXTRA_KEY_PHOTO_PATH_FRONT = "EXTRA_KEY_PHOTO_PATH_FRONT";
    private static final String EXTRA_KEY_PHOTO_PATH_BACK = "EXTRA_KEY_PHOTO_PATH_BACK";
    private OnActionListener mOnActionListener;
    /**
     * Holds handles of started requests; each callback clears the list before the next step adds
     * its own handle.
     */
    private List<RequestManager.Cancelable> mCancelables = new ArrayList<>();

    /**
     * The paths go in the argument Bundle rather than fields, so they are still available if the
     * system recreates the fragment.
     */
    public static IneUploadingFragment newInstance(String pFrontPhotoPath, String pBackPhotoPath) {
        IneUploadingFragment fragment = new IneUploadingFragment();
        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_KEY_PHOTO_PATH_FRONT, pFrontPhotoPath);
        arguments.putString(EXTRA_KEY_PHOTO_PATH_BACK, pBackPhotoPath);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host Context must implement OnActionListener; otherwise this cast throws
        // ClassCastException at attach time.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onDetach() {
        // Callbacks that arrive after detach find a null listener and are dropped, because every
        // notification checks for null first.
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment must be created through
        // newInstance.
        final String frontPhotoPath = getArguments().getString(EXTRA_KEY_PHOTO_PATH_FRONT);
        final String backPhotoPath = getArguments().getString(EXTRA_KEY_PHOTO_PATH_BACK);
        // Upload the front side first; the back side is attached to the document it creates
        mCancelables.add(RequestManager.getInstance()
                .privateLongRequest(
                        new SubmitNewDocumentRequest<CardOCRResponse>(
                                Mati.getInstance().getClientId(), IdentityVerificationHelper.getUserIdentityId(),
                                "front", frontPhotoPath, CardOCRResponse.class),
                        new RequestManager.Callback<CardOCRResponse>() {
                            @Override
                            public void callback(CardOCRResponse pResponse) {
                                DebugLogger.log("ine uploading response 1");
                                // The front request has finished, so its handle is dropped before
                                // the back request's handle may be added.
                                mCancelables.clear();
                                // On success with a document, the document is persisted and the
                                // back upload is chained to it. On success without a document, the
                                // error is reported with a null message. On failure, the server's
                                // error message is forwarded.
                                if (pResponse.isSuccess()) {
                                    IdentityDocument document = pResponse.getIdentityDocument();
                                    if (document != null) {
                                        IdentityVerificationHelper.saveDocument(document);
                                        // The back image is attached by document id rather than
                                        // identity id, which is why it cannot start until the
                                        // front response arrives.
                                        mCancelables.add(RequestManager.getInstance()
                                                .privateLongRequest(
                                                        new UploadNewPictureRequest<CardOCRResponse>(
                                                                Mati.getInstance().getClientId(), document.getId(),
                                                                "back", backPhotoPath, CardOCRResponse.class),
                                                        new RequestManager.Callback<CardOCRResponse>() {
                                                            @Override
                                                            public void callback(CardOCRResponse pResponse) {
                                                                DebugLogger.log("ine uploading response 2");
                                                                mCancelables.clear();
                                                                // Only isSuccess decides between
                                                                // onSuccessfullyUploaded and onUploadingError; a
                                                                // success that lacks a document still counts as
                                                                // uploaded.
                                                                if (pResponse.isSuccess()) {
                                                                    IdentityDocument document = pResponse.getIdentityDocument();
                                                                    if (document != null) {
                                                                        IdentityVerificationHelper.saveDocument(document);
                                                                    }
                                                                    if (mOnActionListener != null) {
                                                                        mOnActionListener.onSuccessfullyUploaded();
                                                                    }
                                                                } else {
                                                                    if (mOnActionListener != null) {
                                                                        mOnActionListener.onUploadingError(pResponse.getErrorMessage());
                                                                    }
                                                                }
                                                            }
                                                        }));
                                    } else {
                                        if (mOnActionListener != null) {
                                            // Null is passed because the response succeeded but
                                            // carried no document, so there is no server message
                                            // to forward.
                                            mOnActionListener.onUploadingError(null);
                                        }
                                    }
                                } else {
                                    if (mOnActionListener != null) {
                                        mOnActionListener.onUploadingError(pResponse.getErrorMessage());
                                    }
                                }
                            }
                        }));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_uploading, container, false);
        // Retake is handed to the host; the upload itself is only cancelled through
        // cancelUploading or onDestroy.
        view.findViewById(R.id.action_retake)
                .setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onSingleClick(View pView) {
                        if (mOnActionListener != null) {
                            mOnActionListener.onRetakeFromUploading();
                        }
                    }
                });
        return view;
    }

    /**
     * Cancels every handle still in the list. Finished steps were already cleared from it, so only
     * a request still in flight is affected.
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
        // Destroying the fragment cancels whichever upload step is still pending.
        cancelUploading();
        super.onDestroy();
    }

    /**
     * Title, description and action name are empty and no action listener is supplied; this
     * screen's only control is retake.
     */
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
        return null;
    }

    public interface OnActionListener {
        void onSuccessfullyUploaded();

        void onUploadingError(@Nullable String pErrorMessage);

        void onRetakeFromUploading();
    }

    @Override
    protected boolean backPressAllowed() {
        // Returning false disallows the back press on this screen.
        return false;
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState() {
        // The progress bar shows the document stage while uploading.
        return VerificationProgressBar.VerificationState.DOCUMENT;
    }

    @Override
    protected boolean isShowVerificationProgress() {
        return true;
    }
}
