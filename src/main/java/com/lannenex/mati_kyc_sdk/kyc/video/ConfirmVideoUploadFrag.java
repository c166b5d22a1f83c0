/*
 * Asks the user to confirm that the recorded liveness video showed the requested circles, with a
 * looping animation as a hint. The video path travels in the fragment arguments from newInstance
 * to onCreate. Confirming hands that path to the host through OnActionListener, and declining
 * sends a back press to the activity.
 */
package com.lannenex.mati_kyc_sdk.kyc.video;

import android.content.Context;
import android.graphics.PorterDuff;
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
import com.bumptech.glide.request.RequestOptions;
import com.lannenex.mati_kyc_sdk.Configurations;
import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class ConfirmVideoUploadFrag extends KYCBaseFragment {
    /**
     * Arguments key under which newInstance stores the video path and onCreate reads it back.
     */
    private static final String PATH_KEY = "PATH_KEY";
    private OnActionListener mOnActionListener;
    private String mPath;

    public static ConfirmVideoUploadFrag newInstance(final String pPath) {
        final Bundle args = new Bundle();
        // Kept in the arguments bundle, which the framework restores along with the fragment,
        // rather than only in a field.
        args.putString(PATH_KEY, pPath);
        final ConfirmVideoUploadFrag fragment = new ConfirmVideoUploadFrag();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assert getArguments() != null;
        // Null if the fragment was created without newInstance; the path is then passed to the
        // host as null.
        mPath = getArguments().getString(PATH_KEY);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are looked up and wired in onViewCreated instead of here.
        return inflater.inflate(R.layout.frag_confirm_video_upload, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        final TextView innerTitleTV = view.findViewById(R.id.inner_title_tv_confirm_video_upload_frag);
        final ImageView mainIV = view.findViewById(R.id.main_iv_confirm_video_upload_frag);

        final TextView primaryActionTV = view.findViewById(R.id.action_primary);
        final TextView secondaryActionTV = view.findViewById(R.id.action_secondary);
        primaryActionTV.setText(Strings.get(R.string.label_yes_i_did_two_circles));
        secondaryActionTV.setText(Strings.get(R.string.label_no_retake));
        primaryActionTV.setOnClickListener(mPrimaryActionClickListener);
        secondaryActionTV.setOnClickListener(mSecondaryActionClickListener);
        // Only the primary action gets the main-button styling.
        setUpMainActionButton(primaryActionTV);

        innerTitleTV.setText(Strings.get(R.string.label_did_you_make_circles));

        setupRoundGifWithStroke(mainIV);
    }

    @Override
    public void onDetach() {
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
        return true;
    }

    /**
     * Tints the image background with the configured colour and loads the liveness animation
     * circle-cropped. Without a configuration the background keeps its own colour.
     */
    private void setupRoundGifWithStroke(ImageView imageView) {
        final Configurations config = Mati.getInstance().getConfigurations().getValue();
        if (config != null)
            imageView.getBackground().setColorFilter(config.getColor(), PorterDuff.Mode.SRC_OVER);

        // Memory and disk caching are both off, so each view creation decodes the animation from
        // the raw resource again.
        Glide.with(this).asGif()
                .apply(RequestOptions.circleCropTransform())
                .load(R.raw.liveness)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    /**
     * Passes the path read in onCreate, and does nothing while the fragment is detached.
     */
    private View.OnClickListener mPrimaryActionClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View pView) {
            if (mOnActionListener != null) {
                mOnActionListener.onVideoUploadConfirmed(mPath);
            }
        }
    };

    /**
     * Goes back through the activity's back handling rather than through the host listener.
     */
    private View.OnClickListener mSecondaryActionClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View pView) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    };

    public interface OnActionListener {
        void onVideoUploadConfirmed(final String pPath);
    }
}
