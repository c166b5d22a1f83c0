/*
 * Shows a captured document photo, cropped around a pivot, and lets the user either confirm the
 * text is readable or retake the front photo. The photo path and pivot values go into the
 * arguments in newInstance, are read back in onCreate, and are used by onCreateView to load the
 * image through Glide. Both choices go to the host activity, which must implement OnActionListener
 * for the cast in onAttach to succeed.
 */
package com.lannenex.mati_kyc_sdk.kyc.document;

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

public class ConfirmTextReadableFragment
        extends KYCBaseFragment {

    private static final String EXTRA_KEY_PHOTO_PATH = "EXTRA_KEY_PHOTO_PATH";
    private static final String EXTRA_KEY_PIVOT_X = "EXTRA_KEY_PIVOT_X";
    private static final String EXTRA_KEY_PIVOT_Y = "EXTRA_KEY_PIVOT_Y";

    private String mPhotoPath;
    private float mPivotX;
    private float mPivotY;
    private OnActionListener mOnActionListener;

    public static ConfirmTextReadableFragment newInstance(String pPhotoPath) {
        // Passes 0.5f for both pivots to the three-argument factory, so the arguments are written
        // in one place.
        return newInstance(pPhotoPath, 0.5f, 0.5f);
    }

    public static ConfirmTextReadableFragment newInstance(String pPhotoPath,
                                                          float pPivotX,
                                                          float pPivotY) {
        ConfirmTextReadableFragment fragment = new ConfirmTextReadableFragment();

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_PHOTO_PATH, pPhotoPath);
        bundle.putFloat(EXTRA_KEY_PIVOT_X, pPivotX);
        bundle.putFloat(EXTRA_KEY_PIVOT_Y, pPivotY);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

        Bundle args = getArguments();
        mPhotoPath = args.getString(EXTRA_KEY_PHOTO_PATH);
        // getFloat returns 0 when a key is missing, but both factories always write the pivots.
        mPivotX = args.getFloat(EXTRA_KEY_PIVOT_X);
        mPivotY = args.getFloat(EXTRA_KEY_PIVOT_Y);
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
        return null;
    }

    @Nullable
    public View.OnClickListener getOnActionClickListener() {
        // A new listener is built on each call. The null check covers clicks that arrive after
        // onDetach has cleared the listener.
        return new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                if (mOnActionListener != null)
                    mOnActionListener.onConfirmFrontTextReadable();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_text_readable, container, false);

        ImageView documentImageView = view.findViewById(R.id.image_document);

        // Both Glide caches are bypassed, so every load reads the image from the file at
        // mPhotoPath. A retake that writes to the same path therefore cannot show the earlier
        // bitmap from a cache.
        Glide.with(this)
                .load(mPhotoPath)
                .transform(new CropToFitTransformation(mPivotX, mPivotY))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(documentImageView);

        // Retake is wired directly to this view's button. Confirmation is handed out through
        // getOnActionClickListener instead.
        view.findViewById(R.id.action_retake).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                if (mOnActionListener != null)
                    mOnActionListener.onRetakeFrontPhoto();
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
        // Hides the verification progress bar. The uploading and error screens show it, with the
        // same DOCUMENT state.
        return false;
    }
}
