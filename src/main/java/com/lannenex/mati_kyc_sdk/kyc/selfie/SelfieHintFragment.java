/*
 * Explains the selfie step and starts it, making sure a user identity exists first. The start
 * button forwards the host activity's identity id and its front document and video tokens when an
 * id is present. With no id, it locks the UI behind a progress dialog, creates an identity on the
 * server from the client id and metadata, and forwards the server's id and tokens or its error
 * code. The view shows a circular selfie image whose background is tinted with the configured
 * color when a configuration is available. The verification progress bar is shown at the biometric
 * state.
 */
package com.lannenex.mati_kyc_sdk.kyc.selfie;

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
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.CreateIdentityRequest;
import com.lannenex.mati_kyc_sdk.server.response.CreateIdentityResponse;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class SelfieHintFragment extends KYCBaseFragment {

    /**
     * Host contract: onStartSelfieSelected receives the identity id and tokens the selfie steps
     * use, and onError receives the response code of a failed identity creation.
     */
    public interface OnActionListener {
        void onStartSelfieSelected(String pUserIdentityId, String pFrontDocToken, String pVideoToken);
        void onError(int pResponseCode);
    }

    private OnActionListener mOnActionListener;

    public static SelfieHintFragment newInstance() {
        return new SelfieHintFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnActionListener; otherwise this cast fails when the
        // fragment attaches.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onDetach() {
        // Cleared on detach, so every forwarding call below, which checks for null, becomes a
        // no-op once the host is gone.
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
     * Created as a field initializer at construction, so it exists before initViews assigns it to
     * the start button.
     */
    private View.OnClickListener mActionClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            final KYCActivity activity = getKYCActivity();
            // Without a KYCActivity host there is no identity state to read, so the click is
            // dropped.
            if(activity == null) return;

            // An existing identity id short-circuits the server call; the host gets the activity's
            // stored id and tokens directly.
            if(activity.getUserIdentityId() != null) {
                if(mOnActionListener != null)
                    mOnActionListener.onStartSelfieSelected(activity.getUserIdentityId(),
                            activity.getFrontDocToken(), activity.getVideoToken());
            } else {
                // No identity yet: create one on the server first
                activity.disableUserActions();
                // User actions and the dialog stay locked until the callback restores them, or
                // stay as they are if the activity is destroyed before the reply.
                activity.showProgressDialog(null);
                RequestManager.getInstance()
                        .privateRequest(new CreateIdentityRequest<>(Mati.getInstance().getClientId(),
                                Mati.getInstance().getMetadata(), CreateIdentityResponse.class), new RequestManager.Callback<CreateIdentityResponse>() {
                            @Override
                            public void callback(CreateIdentityResponse pResponse) {
                                // The reply may come after the activity is destroyed; returning
                                // here skips all UI calls on it.
                                if (activity.isDestroyed()) return;

                                // Restoring the UI before branching leaves the screen usable after
                                // both a success and an error reply.
                                activity.enableUserActions();
                                activity.dismissProgressDialog();

                                // On success the server-issued id and tokens are forwarded, since
                                // the activity held no id on this path.
                                if (pResponse.isSuccess()) {
                                    if (mOnActionListener != null)
                                        mOnActionListener.onStartSelfieSelected(pResponse.getId(),
                                                pResponse.getFrontDocToken(), pResponse.getVideoToken());
                                } else {
                                    if(mOnActionListener != null) {
                                        // The response code is passed through unchanged for the
                                        // host to handle.
                                        mOnActionListener.onError(pResponse.getResponseCode());
                                    }
                                }
                            }
                        });
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selfie_hint, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view setup is kept in initViews, which runs each time a new view is created.
        initViews(view);
    }

    private void initViews(View view) {
        TextView innerSubtitleTV = view.findViewById(R.id.inner_subtitle_tv_selfie_hint_frag);
        TextView innerTitleTV = view.findViewById(R.id.inner_title_tv_selfie_hint_frag);
        ImageView mainIV = view.findViewById(R.id.main_iv_selfie_hint_frag);
        TextView actionTV = view.findViewById(R.id.action_primary);

        actionTV.setText(Strings.get(R.string.label_start));
        actionTV.setOnClickListener(mActionClickListener);
        setUpMainActionButton(actionTV);

        innerTitleTV.setText(Strings.get(R.string.label_make_sure_you_own_id));
        innerSubtitleTV.setText(Strings.get(R.string.label_selfie_step_description));

        setupRoundGifWithStroke(mainIV);
    }

    private void setupRoundGifWithStroke(ImageView imageView) {
        // The current configuration can be null; in that case the tint is skipped and the
        // background keeps its own colors.
        Configurations config = Mati.getInstance().getConfigurations().getValue();
        if(config != null)
            imageView.getBackground().setColorFilter(config.getColor(), PorterDuff.Mode.SRC_OVER);

        // circleCropTransform crops the drawable to a circle, and both caches are skipped, so each
        // load decodes the resource again.
        Glide.with(this)
                .load(R.drawable.selfie)
                .apply(RequestOptions.circleCropTransform())
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }
}
