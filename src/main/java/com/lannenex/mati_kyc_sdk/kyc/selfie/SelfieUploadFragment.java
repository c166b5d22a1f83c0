/*
 * Uploads a selfie as soon as the fragment is created and shows an animated uploading indicator
 * while the upload runs. The photo path comes in through the arguments. onCreate starts a long
 * request with the client id, the host activity's user identity id and the path, and keeps its
 * cancel handle until the reply arrives. The reply goes to the host as success or as an error
 * code, unless the activity is destroyed or the fragment has detached. Destroying the fragment
 * cancels a request still in flight, and back presses are refused while uploading.
 */
package com.lannenex.mati_kyc_sdk.kyc.selfie;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.UploadSelfieRequest;
import com.lannenex.mati_kyc_sdk.server.response.SelfieUploadResponse;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class SelfieUploadFragment extends KYCBaseFragment {
    /**
     * Argument key shared by newInstance, which writes the path, and onCreate, which reads it.
     */
    private static final String EXTRA_KEY_PHOTO_PATH = "EXTRA_KEY_PHOTO_PATH";

    public interface OnActionListener {
        void onSelfieUploadSuccess();
        void onSelfieUploadError(int pResponseCode);
    }

    private OnActionListener mOnActionListener;
    /**
     * Handle for the pending upload: set when the request starts and cleared in its callback, so
     * it is non-null only while a reply is awaited.
     */
    private RequestManager.Cancelable mCancelable;

    public static SelfieUploadFragment newInstance(String pPhotoPath) {
        SelfieUploadFragment fragment = new SelfieUploadFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_KEY_PHOTO_PATH, pPhotoPath);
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

        // Precondition: the fragment is built through newInstance so the arguments exist before
        // getString reads them.
        assert getArguments() != null;
        String path = getArguments().getString(EXTRA_KEY_PHOTO_PATH);

        // The upload needs the identity id held by the activity; without a KYCActivity host no
        // request is sent and the screen only shows the indicator.
        final KYCActivity activity = getKYCActivity();
        if(activity == null) return;

        // Starting in onCreate rather than onViewCreated runs the upload once per fragment
        // instance, not again each time the view is recreated.
        mCancelable = RequestManager.getInstance().privateLongRequest(new UploadSelfieRequest<>(Mati.getInstance().
                        getClientId(), activity.getUserIdentityId(), path, SelfieUploadResponse.class), new RequestManager.Callback<SelfieUploadResponse>() {
            @Override
            public void callback(SelfieUploadResponse pResponse) {
                // Cleared first, so a later cancelUploading after the reply finds null and does
                // nothing.
                mCancelable = null;
                // Either guard drops the reply: no work happens for a destroyed activity, and
                // after detach there is no host to notify.
                if(activity.isDestroyed() || mOnActionListener == null) return;

                if(pResponse.isSuccess())
                    mOnActionListener.onSelfieUploadSuccess();
                else
                    mOnActionListener.onSelfieUploadError(pResponse.getResponseCode());
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_progress_bar, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView imageView = view.findViewById(R.id.loading_iv_progress_bar_layout);
        TextView titleTV = view.findViewById(R.id.title_tv_progress_bar_layout);
        titleTV.setText(Strings.get(R.string.label_uploading));
        titleTV.setTextColor(ContextCompat.getColor(view.getContext(), R.color.matiPrimaryTextInverse));

        // The progress GIF is loaded from raw resources with both caches skipped, so it is decoded
        // again on each view creation.
        Glide.with(this)
                .asGif()
                .load(R.raw.progress_bar_black)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    @Override
    public void onDetach() {
        // Cleared on detach so the upload callback's null check drops replies that arrive
        // afterwards.
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    protected boolean backPressAllowed() {
        return false;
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
     * Public so the host can abort the upload; it does nothing if no request was started or the
     * reply has already arrived.
     */
    public void cancelUploading() {
        if(mCancelable != null) {
            mCancelable.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling before the parent's onDestroy keeps the upload from running on after this
        // fragment is destroyed.
        cancelUploading();
        super.onDestroy();
    }
}
