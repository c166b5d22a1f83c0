/*
 * Lets the user check a captured front-side document photo before continuing. A factory stores the
 * photo path and two pivot values in the arguments, onCreate copies them into fields, and
 * onCreateView loads the file through Glide with a CropToFitTransformation built from those
 * pivots. The action button returned by getOnActionClickListener reports
 * onConfirmFrontTextReadable, and the retake button in the layout reports onRetakeFrontPhoto. Both
 * go through the host captured in onAttach and cleared in onDetach.
 */
package com.lannenex.mati_kyc_sdk.kyc.ine;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.glide.CropToFitTransformation;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class ConfirmTextReadableFragment extends KYCBaseFragment {

    /**
     * Argument keys. newInstance writes with these same keys and onCreate reads with them, so a
     * key changed in only one place leaves its field at the default.
     */
    private final static String EXTRA_KEY_PHOTO_PATH = "EXTRA_KEY_PHOTO_PATH";
    private final static String EXTRA_KEY_PIVOT_X = "EXTRA_KEY_PIVOT_X";
    private final static String EXTRA_KEY_PIVOT_Y = "EXTRA_KEY_PIVOT_Y";

    private OnActionListener mOnActionListener;
    private String mPhotoPath;
    private float mPivotX;
    private float mPivotY;

    public static ConfirmTextReadableFragment newInstance(String pPhotoPath) {
        // Convenience overload that passes 0.5f for both pivots to the three-argument factory.
        return newInstance(pPhotoPath, 0.5f, 0.5f);
    }

    public static ConfirmTextReadableFragment newInstance(String pPhotoPath, float pPivotX, float pPivotY) {
        ConfirmTextReadableFragment fragment = new ConfirmTextReadableFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_PHOTO_PATH, pPhotoPath);
        bundle.putFloat(EXTRA_KEY_PIVOT_X, pPivotX);
        bundle.putFloat(EXTRA_KEY_PIVOT_Y, pPivotY);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context pContext) {
        super.onAttach(pContext);
        // Throws ClassCastException unless the hosting context implements OnActionListener.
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
        // Assumes the fragment was built by newInstance: without arguments, getArguments returns
        // null and these reads throw. A missing pivot key reads as 0.0f, the Bundle default.
        Bundle bundle = getArguments();
        mPhotoPath = bundle.getString(EXTRA_KEY_PHOTO_PATH);
        mPivotX = bundle.getFloat(EXTRA_KEY_PIVOT_X);
        mPivotY = bundle.getFloat(EXTRA_KEY_PIVOT_Y);
    }

    public String getTitle() {
        return "";
    }

    public String getDescription() {
        return "";
    }

    public String getActionName() {
        return null;
    }

    @Nullable
    public View.OnClickListener getOnActionClickListener() {
        // Built on each call; it forwards a click only while a host is attached, so a tap after
        // onDetach does nothing.
        return new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                if (mOnActionListener != null) {
                    mOnActionListener.onConfirmFrontTextReadable();
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater pLayoutInflater, @Nullable ViewGroup pViewGroup, @Nullable Bundle pBundle) {
        View view = pLayoutInflater.inflate(R.layout.fragment_confirm_text_readable, pViewGroup, false);
        ImageView documentImageView = view.findViewById(R.id.image_document);
        // Both Glide caches are bypassed, so each load decodes the file at mPhotoPath again
        // instead of reusing a bitmap cached earlier under the same path.
        Glide.with(this)
                .load(mPhotoPath)
                .transform(new CropToFitTransformation(mPivotX, mPivotY))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(documentImageView);
        // The retake button is wired directly here, separately from the action listener returned
        // by getOnActionClickListener.
        view.findViewById(R.id.action_retake).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                if (mOnActionListener != null) {
                    mOnActionListener.onRetakeFrontPhoto();
                }
            }
        });
        return view;
    }

    public interface OnActionListener {
        void onConfirmFrontTextReadable();
        void onRetakeFrontPhoto();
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
        return false;
    }
}
