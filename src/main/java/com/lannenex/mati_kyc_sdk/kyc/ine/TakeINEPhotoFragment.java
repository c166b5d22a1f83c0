/*
 * Camera screen that captures one side of an INE card, chosen by the boolean passed to
 * newInstance. Title and button text come from the front or back document screen of the SDK
 * configuration, and the button calls takePhoto from the base camera fragment. The capture hooks
 * first disable user actions, then show a progress dialog, and finally re-enable actions and pass
 * the saved path with the side flag to the host's OnActionListener. The overlay labels the side
 * and positions the label and instructions around the document frame once its rectangle is known.
 */
package com.lannenex.mati_kyc_sdk.kyc.ine;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.Configurations;
import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseCameraFragment;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.widgets.DocumentOverlayView;

public class TakeINEPhotoFragment extends KYCBaseCameraFragment {

    /**
     * Argument key for the side flag; newInstance writes it and onCreate reads it.
     */
    private static final String EXTRA_KEY_FRONT_SIDE = "EXTRA_KEY_FRONT_SIDE";
    private boolean mIsFrontSide;
    private OnActionListener mOnActionListener;
    /**
     * Configuration is fetched once, when the instance is constructed, not on each title or button
     * lookup.
     */
    private Configurations configs = Mati.getInstance().getConfigurations().getValue();

    public static TakeINEPhotoFragment newInstance(boolean pIsFrontSide) {
        TakeINEPhotoFragment fragment = new TakeINEPhotoFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(EXTRA_KEY_FRONT_SIDE, pIsFrontSide);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host Context must implement OnActionListener; otherwise this cast throws
        // ClassCastException.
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
        // getArguments() is used without a null check, so the fragment must be created through
        // newInstance.
        mIsFrontSide = getArguments().getBoolean(EXTRA_KEY_FRONT_SIDE);
    }

    public boolean isFrontSide() {
        return mIsFrontSide;
    }

    @Override
    public String getTitle() {
        // The front and back screens each supply their own title and button text, and mIsFrontSide
        // picks which one is used.
        return isFrontSide() ? configs.getDocumentFrontScreen().getTitle() : configs.getDocumentBackScreen().getTitle();
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getActionName() {
        return isFrontSide() ? configs.getDocumentFrontScreen().getButtonText() : configs.getDocumentBackScreen().getButtonText();
    }

    @Nullable
    @Override
    public View.OnClickListener getOnActionClickListener() {
        return new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // If getKYCActivity returns null, the tap is ignored and no photo is taken.
                KYCActivity activity = getKYCActivity();
                if (activity == null) {
                    return;
                }
                takePhoto();
            }
        };
    }

    @Override
    protected boolean useFrontCamera() {
        // The rear camera is used, since the subject is a card rather than the user.
        return false;
    }

    @Override
    protected String getPictureName() {
        // Distinct names keep the front and back captures from sharing one picture name.
        return mIsFrontSide ? "ineFront" : "ineBack";
    }

    @Override
    protected void onTakePictureStart() {
        KYCActivity activity = getKYCActivity();
        if (activity == null) {
            return;
        }
        // User actions stay disabled from the start of capture until onPictureReady re-enables
        // them.
        activity.disableUserActions();
    }

    @Override
    protected void onPictureTakenOrPicked() {
        KYCActivity activity = getKYCActivity();
        if (activity == null) {
            return;
        }
        // The dialog stays up while the picture is processed and is dismissed in onPictureReady.
        activity.showProgressDialog();
    }

    @Override
    protected void onPictureReady(String pPath) {
        KYCActivity activity = getKYCActivity();
        if (activity == null) {
            return;
        }
        // Actions are restored and the dialog is dismissed before the path and side flag are
        // handed to the host.
        activity.enableUserActions();
        activity.dismissProgressDialog();
        if (mOnActionListener != null) {
            mOnActionListener.onINEPhotoTaken(pPath, mIsFrontSide);
        }
    }

    @Nullable
    @Override
    public View onCreateOverlayView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                    @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.overlay_scan_document, container, false);
        final TextView sideLabel = view.findViewById(R.id.label_side);
        final View instructionsLayout = view.findViewById(R.id.layout_instructions);
        final DocumentOverlayView documentOverlayView = view.findViewById(R.id.document_overlay_view);

        sideLabel.setText(mIsFrontSide ? R.string.front_side : R.string.back_side);
        documentOverlayView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this positioning setup run on the first layout
                // pass only.
                documentOverlayView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The inner rectangle may not exist yet. If it is null, positioning waits for the
                // overlay's OnRectDrawnListener; otherwise it runs immediately with the current
                // rectangle.
                RectF rectF = documentOverlayView.getInnerRect();
                // Position the side label above and the instructions below the document frame
                DocumentOverlayView.OnRectDrawnListener onRectDrawnListener = new DocumentOverlayView.OnRectDrawnListener() {
                    @Override
                    public void onRectDrawn(RectF pRectF) {
                        if (pRectF != null) {
                            ViewGroup.MarginLayoutParams sideLabelLayoutParams = (ViewGroup.MarginLayoutParams) sideLabel.getLayoutParams();
                            // Centres the label in the space above the frame: with the frame top
                            // at 400px and a 60px label, the margin is (400 - 60) / 2 = 170.
                            sideLabelLayoutParams.topMargin = (int) ((pRectF.top - sideLabel.getHeight()) / 2);
                            sideLabel.setLayoutParams(sideLabelLayoutParams);

                            instructionsLayout.setVisibility(View.VISIBLE);
                            ViewGroup.MarginLayoutParams instructionsLayoutLayoutParams = (ViewGroup.MarginLayoutParams) instructionsLayout.getLayoutParams();
                            // Centres the instructions between the frame bottom and the view
                            // bottom: frame bottom 1000, view height 1600 and instructions 200
                            // give 1000 + (1600 - 1000 - 200) / 2 = 1200.
                            instructionsLayoutLayoutParams.topMargin = (int) (pRectF.bottom + (view.getHeight() - pRectF.bottom - instructionsLayout.getHeight()) / 2);
                            instructionsLayoutLayoutParams.leftMargin = (int) pRectF.left;
                            // Both side margins use pRectF.left, so the instructions line up with
                            // both frame edges only when the frame is horizontally centred.
                            instructionsLayoutLayoutParams.rightMargin = (int) pRectF.left;
                            instructionsLayout.setLayoutParams(instructionsLayoutLayoutParams);
                        } else {
                            // Without a frame rectangle the instructions are hidden, and the side
                            // label keeps its existing margin.
                            instructionsLayout.setVisibility(View.GONE);
                        }
                    }
                };
                if (rectF == null) {
                    documentOverlayView.setOnRectDrawnListener(onRectDrawnListener);
                } else {
                    onRectDrawnListener.onRectDrawn(rectF);
                }
            }
        });
        return view;
    }


    /**
     * Implemented by the host activity to receive each captured photo path together with the side
     * it shows.
     */
    public interface OnActionListener {
        void onINEPhotoTaken(String pPath, boolean pIsFrontSide);
    }
}
