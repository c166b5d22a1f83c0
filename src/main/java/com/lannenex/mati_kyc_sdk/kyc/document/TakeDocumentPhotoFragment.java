/*
 * Captures one side of an identity document with the back camera, on top of the base camera
 * fragment. newInstance packs the document type, side and required flag into arguments, which
 * onCreate restores. These values drive the title, the saved picture name, the overlay text and
 * the final callback. A click on the action disables user actions and calls takePhoto. The camera
 * hooks then show a progress dialog, and once the picture is ready they re-enable actions, dismiss
 * the dialog and pass type, path, side and required flag to the host's OnActionListener. The
 * overlay lays out its labels around the rectangle drawn by DocumentOverlayView once that
 * rectangle is known.
 */
package com.lannenex.mati_kyc_sdk.kyc.document;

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
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.utils.Util;
import com.lannenex.mati_kyc_sdk.widgets.DocumentOverlayView;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class TakeDocumentPhotoFragment extends KYCBaseCameraFragment implements DocumentInterface {

    /**
     * Implemented by the hosting Context; it receives the finished picture together with the flags
     * this fragment was created with.
     */
    public interface OnActionListener {
        void onDocumentPhotoTaken(IdentityDocument.Type pType, String pPicPath, boolean pIsFrontSide,
                                  boolean pIsRequired);
    }

    private static final String EXTRA_KEY_FRONT_SIDE = "EXTRA_KEY_FRONT_SIDE";
    private static final String EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE";
    private static final String EXTRA_KEY_REQUIRED = "EXTRA_KEY_REQUIRED";

    /**
     * The arguments Bundle is the only source for the fields that onCreate restores, so instances
     * should come from here rather than the bare constructor.
     */
    public static TakeDocumentPhotoFragment newInstance(IdentityDocument.Type pDocumentType, boolean pIsFrontSide,
                                                        boolean pIsRequired) {
        TakeDocumentPhotoFragment fragment = new TakeDocumentPhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_KEY_FRONT_SIDE, pIsFrontSide);
        bundle.putBoolean(EXTRA_KEY_REQUIRED, pIsRequired);
        // The type is stored as its string id and turned back into a Type with fromId in onCreate.
        bundle.putString(EXTRA_KEY_TYPE, pDocumentType.getId());
        fragment.setArguments(bundle);
        return fragment;
    }

    private boolean mIsFrontSide;
    /**
     * Defaults hold only until onCreate overwrites them from the arguments.
     */
    private IdentityDocument.Type mType = IdentityDocument.Type.NATIONAL_ID;
    private boolean mIsRequired = false;
    private OnActionListener mOnActionListener;

    // region Life cycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mOnActionListener = (OnActionListener)context;
    }

    @Override
    public void onDetach() {
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments is read without a null check, so this assumes the fragment was built by
        // newInstance.
        mIsFrontSide = args.getBoolean(EXTRA_KEY_FRONT_SIDE);
        mType = IdentityDocument.Type.fromId(args.getString(EXTRA_KEY_TYPE));
        mIsRequired = args.getBoolean(EXTRA_KEY_REQUIRED);
    }
    // endregion

    @Override
    public IdentityDocument.Type getDocumentType() {
        return mType;
    }

    public boolean isRequired() {
        return mIsRequired;
    }

    public int getPosition() {
        return 2;
    }

    public String getTitle() {
        // Fills the format string with the localized name of the document type.
        return String.format(Strings.get(R.string.format_title_document), Strings.get(mType.getTitleRes()));
    }

    public String getDescription() {
        return Strings.get(R.string.desc_document);
    }

    public String getActionName() {
        return Strings.get(R.string.action_document);
    }

    @Nullable
    public View.OnClickListener getOnActionClickListener() {
        return new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A null activity means the fragment is not attached to a KYCActivity, so the
                // photo is not taken at all.
                KYCActivity activity = getKYCActivity();
                if (activity == null) {
                    return;
                }
                activity.disableUserActions();
                takePhoto();
            }
        };
    }

    // region Camera
    @Override
    protected boolean useFrontCamera() {
        return false;
    }

    @Override
    protected String getPictureName() {
        // Front and back pictures get different names, so taking both sides of one document yields
        // two separate pictures.
        return mIsFrontSide ? "docFront" : "docBack";
    }

    protected void onTakePictureStart() {
        KYCActivity activity = getKYCActivity();
        if (activity == null) {
            return;
        }
        // Blocks further user input while the capture runs. onPictureReady re-enables it.
        activity.disableUserActions();
    }

    protected void onPictureTakenOrPicked() {
        KYCActivity activity = getKYCActivity();
        if (activity == null) {
            return;
        }
        // The progress dialog stays up until onPictureReady dismisses it.
        activity.showProgressDialog();
    }

    @Override
    protected void onPictureReady(String pPath) {
        KYCActivity activity = getKYCActivity();
        if (activity == null) {
            return;
        }
        // Undoes both the disable and the progress dialog from the earlier hooks. If the activity
        // is null here, the host is not notified either.
        activity.enableUserActions();
        activity.dismissProgressDialog();
        if (mOnActionListener != null) {
            mOnActionListener.onDocumentPhotoTaken(mType, pPath, mIsFrontSide, mIsRequired);
        }
    }
    // endregion

    @Nullable
    @Override
    public View onCreateOverlayView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.overlay_scan_document, container, false);
        final TextView sideLabel = view.findViewById(R.id.label_side);
        final View instructionsLayout = view.findViewById(R.id.layout_instructions);
        final TextView instruction1 = view.findViewById(R.id.label_instruction_1);
        instruction1.setText(Strings.get(R.string.document_instruction_1));
        final TextView instruction2 = view.findViewById(R.id.label_instruction_2);
        instruction2.setText(Strings.get(R.string.document_instruction_2));
        final DocumentOverlayView documentOverlayView = view.findViewById(R.id.document_overlay_view);
        // The overlay shape depends on the type, so it is set before the layout pass that produces
        // the inner rectangle.
        documentOverlayView.setType(mType);

        // Update side label
        if (mType.bothSidesNeeded()) {
            sideLabel.setText(Strings.get(mIsFrontSide ? R.string.front_side : R.string.back_side));
        } else {
            sideLabel.setVisibility(View.GONE);
        }

        // Update instructions
        instructionsLayout.setVisibility(mType == IdentityDocument.Type.PROOF_OF_ADDRESS ? View.GONE : View.VISIBLE);

        // Sizes are known only after layout, so positioning waits for the first global layout
        // pass.
        documentOverlayView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the positioning runs only on the first layout pass.
                documentOverlayView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The rectangle can still be null at this point. That case is handled below by
                // waiting for the overlay's draw callback.
                RectF rectF = documentOverlayView.getInnerRect();
                DocumentOverlayView.OnRectDrawnListener onRectDrawnListener = new DocumentOverlayView.OnRectDrawnListener() {
                    @Override
                    public void onRectDrawn(RectF pRectF) {
                        // A null rectangle means there is no frame to align to, so the
                        // instructions are hidden and the side label is left as it is.
                        if (pRectF != null) {
                            if (sideLabel.getVisibility() == View.VISIBLE) {
                                // Adjust the top margin of the label
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)sideLabel.getLayoutParams();
                                // Try to align it in the vertical center between the top of
                                // the screen and the top of the inner rectangle
                                int sideLabelTopMargin = (int)((pRectF.top - sideLabel.getHeight()) / 2);
                                // Example at a density of 3: the limit is 24 px. With a top of 200
                                // and a label height of 40, the centered margin is (200-40)/2=80.
                                // Since 80 exceeds 24, it grows by 56 to 136.
                                int maxMargin = Util.dpToPx(sideLabel.getContext(), 8);
                                if (sideLabelTopMargin > maxMargin) {
                                    sideLabelTopMargin += sideLabelTopMargin - maxMargin;
                                }
                                params.topMargin = sideLabelTopMargin;
                                sideLabel.setLayoutParams(params);
                            }
                            if (instructionsLayout.getVisibility() == View.VISIBLE) {
                                // Adjust the top margin of the instruction label
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)instructionsLayout.getLayoutParams();
                                // Try to align it in the vertical center between the bottom of
                                // the inner rectangle and the bottom of the screen
                                int instructionLabelTopMargin = (int)(pRectF.bottom + (view.getHeight() - pRectF.bottom -
                                        instructionsLayout.getHeight()) / 2);
                                // Example: with a rectangle bottom of 600, view height 1000 and
                                // layout height 100, the margin is 600+(1000-600-100)/2=750.
                                params.topMargin = instructionLabelTopMargin;
                                // Matching the left and right margins to the rectangle's left edge
                                // keeps the instructions as wide as the frame, assuming the frame
                                // is centered.
                                params.leftMargin = (int)pRectF.left;
                                params.rightMargin = params.leftMargin;
                                instructionsLayout.setLayoutParams(params);
                            }
                        } else {
                            // Hide instructions
                            instructionsLayout.setVisibility(View.GONE);
                        }
                    }
                };
                // Either waits for the overlay to report its rectangle or applies the one already
                // available, so the same layout code runs in both cases.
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
        return true;
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState() {
        return VerificationProgressBar.VerificationState.DOCUMENT;
    }

    @Override
    protected boolean isShowVerificationProgress() {
        // Unlike the other settings, this hides the verification progress on this screen.
        return false;
    }
}
