/*
 * Shows a captured selfie from a file path and asks the user to accept it or take another one. The
 * path arrives through the fragment arguments set by newInstance and is read once in onCreate. It
 * is then loaded into the image view with Glide, bypassing both memory and disk caches, and handed
 * back to the host unchanged when the user confirms. Retaking only notifies the host; the fragment
 * keeps no other state.
 */
package com.lannenex.mati_kyc_sdk.kyc.selfie;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class ConfirmSelfieFragment extends KYCBaseFragment {
    /**
     * Argument key under which newInstance stores the photo path and onCreate reads it back.
     */
    private static final String EXTRA_KEY_PHOTO_PATH = "EXTRA_KEY_PHOTO_PATH";

    public interface OnActionListener {
        void onRetakeSelfiePhotoRequested();
        void onConfirmSelfiePhoto(String pPhotoPath);
    }

    private OnActionListener mOnActionListener;

    /**
     * Keeping the path in the arguments bundle rather than a constructor field lets it survive the
     * system recreating the fragment, because arguments are saved with the fragment state.
     */
    public static ConfirmSelfieFragment newInstance(String pPath) {
        ConfirmSelfieFragment fragment = new ConfirmSelfieFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_KEY_PHOTO_PATH, pPath);
        fragment.setArguments(args);
        return fragment;
    }

    private String mPhotoPath;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnActionListener, or this cast throws a
        // ClassCastException on attach.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the fragment is built through newInstance so the arguments exist; the next
        // line dereferences them.
        assert getArguments() != null;
        mPhotoPath = getArguments().getString(EXTRA_KEY_PHOTO_PATH);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirm_selfie, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleTV = view.findViewById(R.id.title_tv_confirm_selfie_frag);
        ImageView documentImageView = view.findViewById(R.id.main_iv_confirm_selfie_frag);
        TextView primaryActionTV = view.findViewById(R.id.action_primary);
        TextView secondaryActionTV = view.findViewById(R.id.action_secondary);

        titleTV.setText(Strings.get(R.string.label_is_selfie_clear_and_not_blurry));
        primaryActionTV.setText(Strings.get(R.string.label_yes_selfie_is_clear));
        secondaryActionTV.setText(Strings.get(R.string.label_no_retake));

        primaryActionTV.setOnClickListener(mPrimaryActionClickListener);
        secondaryActionTV.setOnClickListener(mSecondaryActionClickListener);

        setUpMainActionButton(primaryActionTV);

        // With both caches skipped, each load decodes the file anew, so a new photo saved to the
        // same path does not show a cached earlier image.
        Glide.with(this)
                .load(mPhotoPath)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(documentImageView);
    }

    @Override
    public void onDetach() {
        // Cleared on detach; both click handlers check for null, so a click after detach is
        // ignored.
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    protected boolean backPressAllowed() {
        return true;
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState() {
        return VerificationProgressBar.VerificationState.BIOMETRIC;
    }

    @Override
    protected boolean isShowVerificationProgress() {
        return false;
    }

    /**
     * Confirming passes back the same path this fragment displayed, so the host receives exactly
     * the image the user approved.
     */
    private View.OnClickListener mPrimaryActionClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View pView) {
            if(mOnActionListener != null)
                mOnActionListener.onConfirmSelfiePhoto(mPhotoPath);
        }
    };

    private View.OnClickListener mSecondaryActionClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View pView) {
            if(mOnActionListener != null)
                mOnActionListener.onRetakeSelfiePhotoRequested();
        }
    };
}
