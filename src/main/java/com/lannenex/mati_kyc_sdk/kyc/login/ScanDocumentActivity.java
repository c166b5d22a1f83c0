/*
 * Captures one side of an ID card through the camera base class and uploads it. A front capture
 * submits a new document, saves it in IdentityVerificationHelper and keeps its id in sDocumentId.
 * A back capture uploads a picture against that id, so a front upload must succeed earlier in the
 * same process. On success the screen returns RESULT_OK with the document under
 * VerifyDataActivity.EXTRA_KEY_DOCUMENT and finishes. On failure it re-enables the buttons, shows
 * the server error and stays open for a retake.
 */
package com.lannenex.mati_kyc_sdk.kyc.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.IdentityVerificationHelper;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.SubmitNewDocumentRequest;
import com.lannenex.mati_kyc_sdk.server.request.UploadNewPictureRequest;
import com.lannenex.mati_kyc_sdk.server.response.CardOCRResponse;
import com.lannenex.mati_kyc_sdk.utils.Util;

/**
 * Captures one side of the ID card per launch. EXTRA_KEY_CARD_SIDE picks the side and defaults to
 * SIDE_FRONT.
 */
public class ScanDocumentActivity extends BaseCameraActivity {

    /**
     * Intent extra read in onCreateContentView; callers pass SIDE_FRONT or SIDE_BACK.
     */
    public static final String EXTRA_KEY_CARD_SIDE = "EXTRA_KEY_CARD_SIDE";
    public static final int SIDE_FRONT = 1;
    public static final int SIDE_BACK = 2;

    /**
     * Set once in onCreateContentView, then read by the title, description, indicator, overlay and
     * the upload branch in updateIdentity.
     */
    private int mCardSide;
    /**
     * Hidden by hideProgress when a save fails or a server response arrives.
     */
    private View mProgressBar;
    /**
     * Static so the id saved by a front-side instance is still there for the later back-side
     * instance. It is shared for the whole process.
     */
    private static String sDocumentId = null;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here because the base onCreate calls this before getTitleTextRes, which needs
        // mCardSide. Any value other than SIDE_FRONT takes the back-side path.
        mCardSide = getIntent().getIntExtra(EXTRA_KEY_CARD_SIDE, SIDE_FRONT);
        View view = inflater.inflate(R.layout.content_scan_document, container, false);
        ((ImageView) view.findViewById(R.id.image_view_frame)).setImageResource((mCardSide == SIDE_FRONT)?R.drawable.image_ine_front_overlay:R.drawable.image_ine_back_overlay);
        mProgressBar = view.findViewById(R.id.progress_bar);

        return view;
    }

    /**
     * Left empty, so a change in camera permission does not alter this screen's content.
     */
    @Override
    protected void onCameraPermissionUIUpdate(boolean pHasPermission) {

    }

    protected int getTitleTextRes() {
        return (mCardSide == SIDE_FRONT) ? R.string.take_ine_pic_front : R.string.take_ine_pic_back;
    }

    protected void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected boolean useFrontCamera() {
        // false selects the rear camera for photographing the card.
        return false;
    }

    @Override
    protected void onPhotoTakenOrPicked(String pPath) {
        // The base class hands over the saved file path, which is null when saving failed.
        updateIdentity(pPath);
    }

    private void updateIdentity(String pPath) {
        // A null path means the save failed. Let the user retry.
        if (pPath == null) {
            enableButtons();
            hideProgress();
        } else if(mCardSide == SIDE_FRONT){
            // Cleared first so a failed front upload cannot leave an older document id for the
            // back side to use.
            sDocumentId = null;
            // Sends the client id, the helper's identity id, the side label "front" and the file
            // path, and parses the reply as CardOCRResponse.
            RequestManager.getInstance().privateLongRequest(
                    new SubmitNewDocumentRequest<>(Mati.getInstance().getClientId(), IdentityVerificationHelper.getUserIdentityId(), "front", pPath, CardOCRResponse.class),
                        new RequestManager.Callback<CardOCRResponse>() {
                            @Override
                            public void callback(CardOCRResponse pResponse) {
                                // Called before the branch so the spinner is gone on both success
                                // and error.
                                hideProgress();
                                // Success also requires a document: the back-side upload needs
                                // its id.
                                if (pResponse.isSuccess() && pResponse.getIdentityDocument() != null) {
                                    IdentityDocument identityDocument = pResponse.getIdentityDocument();
                                    if (identityDocument != null) {
                                        IdentityVerificationHelper.saveDocument(identityDocument);
                                        sDocumentId = identityDocument.getId();
                                    }
                                    // StartVerificationActivity opens the back-side step only when
                                    // this result is RESULT_OK.
                                    Intent data = new Intent();
                                    data.putExtra(VerifyDataActivity.EXTRA_KEY_DOCUMENT, identityDocument);
                                    setResult(RESULT_OK, data);
                                    finish();
                                } else {
                                    // sDocumentId stays null here, so the user must retake the
                                    // front before a back upload has an id.
                                    enableButtons();
                                    Util.showErrorMessage(ScanDocumentActivity.this,
                                            pResponse.getResponseCode(), pResponse.getErrorMessage(),
                                            R.string.something_went_wrong);
                                }
                            }
                        });
        } else {
            // Uses the id kept by the earlier front-side instance, with the side label "back" and
            // the same response type.
            RequestManager.getInstance().privateLongRequest(
                    new UploadNewPictureRequest<>(Mati.getInstance().getClientId(), sDocumentId, "back", pPath, CardOCRResponse.class),
                    new RequestManager.Callback<CardOCRResponse>() {
                        @Override
                        public void callback(CardOCRResponse pResponse) {
                            hideProgress();
                            // Unlike the front path, success here does not require a document, so
                            // the returned extra can hold null.
                            if (pResponse.isSuccess()) {
                                IdentityDocument identityDocument = pResponse.getIdentityDocument();
                                if (identityDocument != null) {
                                    // Replaces the helper's saved document with the version
                                    // returned for the back side.
                                    IdentityVerificationHelper.saveDocument(identityDocument);
                                }
                                Intent data = new Intent();
                                data.putExtra(VerifyDataActivity.EXTRA_KEY_DOCUMENT, identityDocument);
                                setResult(RESULT_OK, data);
                                finish();
                                // Set right after finish so this back-side exit uses its own slide
                                // animation.
                                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right_slow);
                            } else {
                                enableButtons();
                                Util.showErrorMessage(ScanDocumentActivity.this,
                                        pResponse.getResponseCode(), pResponse.getErrorMessage(),
                                        R.string.something_went_wrong);
                            }
                        }
                    });
        }
    }

    @Override
    protected int getIndicatorPosition() {
        // Step indicator shows 1 for the front and 2 for any other side.
        return (mCardSide == SIDE_FRONT) ? 1 : 2;
    }

    @Override
    protected int getDescResource() {
        // Description text follows the same front-or-other rule as the title and overlay.
        return (mCardSide == SIDE_FRONT) ? R.string.desc_front : R.string.desc_back;
    }
}
