/*
 * A camera screen that photographs one side of an identity document with the back camera and
 * passes the saved image path to the hosting activity. newInstance stores the document type and
 * side as arguments, and onCreate reads them back. A tap on the action listener starts capture.
 * The capture callbacks lock user actions and show progress, then unlock them and report type,
 * path and side to the OnActionListener. The overlay lays out a side label above the document
 * frame and instructions below it, once the frame's rectangle is known.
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

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseCameraFragment;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Util;
import com.lannenex.mati_kyc_sdk.widgets.DocumentOverlayView;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class TakeDocumentPhotoFragment extends KYCBaseCameraFragment {

    private static final String EXTRA_KEY_FRONT_SIDE = "EXTRA_KEY_FRONT_SIDE";
    private static final String EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE";

    public interface OnActionListener {
        void onDocumentPhotoTaken(IdentityDocument.Type pType, String pPath, boolean pIsFrontSide);
    }

    @Nullable
    private OnActionListener mOnActionListener;

    private boolean mIsFrontSide;

    /**
     * Default used only until onCreate replaces it with the type stored in the arguments.
     */
    private IdentityDocument.Type mType = IdentityDocument.Type.NATIONAL_ID;

    /**
     * The type is stored as its id string, and onCreate turns it back into a type with fromId, so
     * both must use the same id.
     */
    public static TakeDocumentPhotoFragment newInstance(IdentityDocument.Type pDocumentType, boolean pIsFrontSide) {
        final TakeDocumentPhotoFragment fragment = new TakeDocumentPhotoFragment();
        final Bundle args = new Bundle();
        args.putBoolean(EXTRA_KEY_FRONT_SIDE, pIsFrontSide);
        args.putString(EXTRA_KEY_TYPE, pDocumentType.getId());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement OnActionListener; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onDetach() {
        // Cleared so a picture that finishes after detach does not call into the old activity;
        // onPictureReady checks for null.
        mOnActionListener = null;

        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the arguments set by newInstance; a fragment built without them has a null bundle
        // here.
        mIsFrontSide = getArguments().getBoolean(EXTRA_KEY_FRONT_SIDE);
        mType = IdentityDocument.Type.fromId(getArguments().getString(EXTRA_KEY_TYPE));
    }

    public boolean isFrontSide() {
        return mIsFrontSide;
    }


    public String getTitle() {
        // Fills the format string with the type's own title, so each document type gets its own
        // heading.
        return String.format(getString(R.string.format_title_document), getString(mType.getTitleRes()));
    }

    public String getDescription() {
        return getString(R.string.desc_document);
    }

    public String getActionName() {
        return getString(R.string.action_document);
    }

    @Nullable
    public View.OnClickListener getOnActionClickListener() {
        return new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // If the fragment is not inside a KYCActivity, the tap does nothing and no photo
                // is taken.
                KYCActivity parent = getKYCActivity();
                if (parent == null) {
                    return;
                }

                takePhoto();
            }
        };
    }

    @Override
    protected boolean useFrontCamera() {
        return false;
    }

    @Override
    protected String getPictureName() {
        // The front and back sides get different names, so the two captures of one document do not
        // share a name.
        return mIsFrontSide ? "ineFront" : "ineBack";
    }

    protected void onTakePictureStart() {
        KYCActivity parent = getKYCActivity();
        if (parent == null) {
            return;
        }

        parent.disableUserActions();
    }

    protected void onPictureTakenOrPicked() {
        KYCActivity parent = getKYCActivity();
        if (parent == null) {
            return;
        }

        parent.showProgressDialog();
    }

    @Override
    protected void onPictureReady(String pPath) {
        KYCActivity parent = getKYCActivity();
        if (parent == null) {
            return;
        }

        // Undoes the locked actions and the progress dialog from the earlier callbacks before the
        // listener moves on. If there is no parent activity, the listener is not called either.
        parent.enableUserActions();
        parent.dismissProgressDialog();

        if (mOnActionListener != null) {
            mOnActionListener.onDocumentPhotoTaken(mType, pPath, mIsFrontSide);
        }
    }

    @Nullable
    @Override
    public View onCreateOverlayView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.overlay_scan_document, container, false);

        final TextView sideLabel = view.findViewById(R.id.label_side);
        final View instructionsLayout = view.findViewById(R.id.layout_instructions);
        final DocumentOverlayView documentOverlayView = view.findViewById(R.id.document_overlay_view);

        documentOverlayView.setType(mType);
        // The side label is shown only for types that need both sides; otherwise it is removed
        // from layout.
        if (mType.bothSidesNeeded()) {
            sideLabel.setText(mIsFrontSide ?  R.string.front_side : R.string.back_side);
        } else {
            sideLabel.setVisibility(View.GONE);
        }

        // Proof of address hides the instructions, and the rect callback then skips placing them.
        instructionsLayout.setVisibility(mType == IdentityDocument.Type.PROOF_OF_ADDRESS ? View.GONE : View.VISIBLE);
        documentOverlayView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself so the positioning below runs once, after the first layout pass.
                documentOverlayView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RectF rectF = documentOverlayView.getInnerRect();

                DocumentOverlayView.OnRectDrawnListener onRectDrawnListener = new DocumentOverlayView.OnRectDrawnListener() {
                    @Override
                    public void onRectDrawn(RectF pRectF) {
                        if (pRectF != null) {
                            if (sideLabel.getVisibility() == View.VISIBLE) {
                                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) sideLabel.getLayoutParams();
                                // Finds the margin that would centre the label in the space above
                                // the frame. When that exceeds 8dp, the extra is doubled, pushing
                                // the label down toward the frame. Example with 8dp = 16px: top
                                // 200 and label height 40 give 80, so the margin is 80 + 64 = 144.
                                final int heightCenter = (int) ((pRectF.top - sideLabel.getHeight()) / 2);
                                final int idealMargin = Util.dpToPx(sideLabel.getContext(), 8);
                                final int topMargin = heightCenter > idealMargin ? heightCenter + (heightCenter - idealMargin) : heightCenter;
                                params.topMargin = topMargin;
                                sideLabel.setLayoutParams(params);
                            }

                            if (instructionsLayout.getVisibility() == View.VISIBLE) {
                                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) instructionsLayout.getLayoutParams();
                                // Centres the instructions in the space between the frame's bottom
                                // and the view's bottom. Example: view 1000, bottom 600, height
                                // 200 gives 600 + 100 = 700. Both side margins use the frame's
                                // left inset.
                                params.topMargin = (int) (pRectF.bottom + ((view.getHeight() - pRectF.bottom - instructionsLayout.getHeight()) / 2f));
                                params.leftMargin = (int) pRectF.left;
                                params.rightMargin = (int) pRectF.left;
                                instructionsLayout.setLayoutParams(params);
                            }
                        } else {
                            // With no frame rectangle there is nowhere to anchor the instructions,
                            // so they are hidden.
                            instructionsLayout.setVisibility(View.GONE);
                        }
                    }
                };

                // If the overlay has no inner rect yet, positioning waits for its draw callback;
                // otherwise it runs at once.
                if (rectF == null) {
                    documentOverlayView.setOnRectDrawnListener(onRectDrawnListener);
                } else {
                    onRectDrawnListener.onRectDrawn(rectF);
                }
            }
        });

        return view;
    }

    @Override
    protected boolean backPressAllowed() {
        // The back button may leave this screen during capture.
        return true;
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState() {
        return VerificationProgressBar.VerificationState.DOCUMENT;
    }

    @Override
    protected boolean isShowVerificationProgress() {
        // The verification progress bar is not shown on this screen.
        return false;
    }
}
