/*
 * Shows the instructions before the liveness video recording, with the same circle-cropped
 * animation as the confirmation step, and reveals the start button after three seconds. Starting
 * either reuses the identity already held by the host activity or creates one on the server. It
 * then passes the identity id and tokens to the host through OnActionListener, or the response
 * code if creation fails. The countdown belongs to the view: it is started in initViews and
 * cancelled in onDestroyView.
 */
package com.lannenex.mati_kyc_sdk.kyc.video;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.CreateIdentityRequest;
import com.lannenex.mati_kyc_sdk.server.response.CreateIdentityResponse;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class VideoHintFragment extends KYCBaseFragment {
    /**
     * Set from the host in onAttach, so the host must implement OnActionListener; it is nulled on
     * detach.
     */
    private OnActionListener mOnActionListener;
    /**
     * Non-null only while the countdown is running; onFinish clears it.
     */
    private CountDownTimer mCountDownTimer;
    private TextView mActionTV;

    public static VideoHintFragment newInstance() {
        return new VideoHintFragment();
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

    private View.OnClickListener mActionClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            final KYCActivity activity = getKYCActivity();
            if (activity == null)
                return;

            // An identity id already on the activity is reused, and no server call is made.
            if  (activity.getUserIdentityId() != null) {
                if (mOnActionListener != null)
                    mOnActionListener.onStartRecordingSelected(activity.getUserIdentityId(), activity.getFrontDocToken(), activity.getVideoToken());
            } else {
                // Input is blocked and a progress dialog shown until the creation callback runs.
                activity.disableUserActions();
                activity.showProgressDialog(null);
                RequestManager.getInstance().privateRequest(new CreateIdentityRequest<>(
                        Mati.getInstance().getClientId(),
                        Mati.getInstance().getMetadata(),
                        CreateIdentityResponse.class
                ), new RequestManager.Callback<CreateIdentityResponse>() {
                    @Override
                    public void callback(final CreateIdentityResponse pResponse) {
                        // The callback may run after the activity is destroyed, and then it is
                        // ignored.
                        if (activity.isDestroyed())
                            return;

                        // Input is restored as soon as the answer arrives, before success is
                        // checked, so both branches leave the screen usable.
                        activity.enableUserActions();
                        activity.dismissProgressDialog();

                        if (pResponse.isSuccess()) {
                            if (mOnActionListener != null)
                                mOnActionListener.onStartRecordingSelected(pResponse.getId(), pResponse.getFrontDocToken(), pResponse.getVideoToken());
                        } else {
                            if (mOnActionListener != null)
                                mOnActionListener.onError(pResponse.getResponseCode());
                        }
                    }
                });
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_hint, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Labels, the listener, the animation and the countdown are all set up once for each new
        // view.
        initViews(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops onFinish from reaching mActionTV after the view has been destroyed;
        // once the timer has finished, the field is already null.
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
    }

    private void initViews(View view) {
        final TextView innerSubtitleTV = view.findViewById(R.id.inner_subtitle_tv_video_hint_frag);
        final TextView innerTitleTV = view.findViewById(R.id.inner_title_tv_video_hint_frag);
        final ImageView mainIV = view.findViewById(R.id.main_iv_video_hint_frag);
        // Kept in a field because the countdown makes it visible later.
        mActionTV = view.findViewById(R.id.action_primary);

        mActionTV.setText(Strings.get(R.string.label_start));
        mActionTV.setOnClickListener(mActionClickListener);
        setUpMainActionButton(mActionTV);

        innerTitleTV.setText(Strings.get(R.string.label_make_sure_you_own_id));

        innerSubtitleTV.setText(Strings.get(R.string.label_video_step_description));

        setupRoundGifWithStroke(mainIV);

        // The interval equals the total length, so onTick has nothing to do and only onFinish
        // matters: the button becomes visible 3000 ms after start.
        mCountDownTimer = new CountDownTimer(3000, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Cleared so onDestroyView does not cancel a timer that has already finished.
                mCountDownTimer = null;
                mActionTV.setVisibility(View.VISIBLE);
            }
        };
        mCountDownTimer.start();
    }

    /**
     * Same setup as on the confirmation screen: the background is tinted with the configured
     * colour when a configuration exists, and the animation loads circle-cropped with the memory
     * and disk caches off.
     */
    private void setupRoundGifWithStroke(ImageView imageView) {
        final Configurations config = Mati.getInstance().getConfigurations().getValue();
        if (config != null)
            imageView.getBackground().setColorFilter(config.getColor(), PorterDuff.Mode.SRC_OVER);

        Glide.with(this).asGif()
                .apply(RequestOptions.circleCropTransform())
                .load(R.raw.liveness)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    public interface OnActionListener {
        void onStartRecordingSelected(String pId, String pFrontDocToken, String pVideoToken);

        void onError(int pResponseCode);
    }
}
