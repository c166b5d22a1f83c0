/*
 * Uploads the recorded video at the path passed to newInstance and shows an animated "uploading"
 * screen while the request runs. The upload starts in onCreate, before any view exists. It uses
 * the client id and metadata from Mati and the video token and identity id from the KYCActivity.
 * The returned Cancelable is kept so that cancelUploading can stop the request. Each response goes
 * to exactly one host callback: onVideoUploadSuccess, onError for connection failures, or
 * onVideoUploadError otherwise.
 */
package com.lannenex.mati_kyc_sdk.kyc.video;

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
import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.UploadVideoRequest;
import com.lannenex.mati_kyc_sdk.server.response.VideoUploadResponse;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class VideoUploadFrag extends KYCBaseFragment {

    /**
     * Argument key for the local path of the video file to upload.
     */
    private static final String PATH_KEY = "PATH_KEY";

    private String mPath;

    /**
     * Handle to the request in flight. It stays null if the upload never started and is reset to
     * null when the callback runs.
     */
    private RequestManager.Cancelable mCancelable;


    // <editor-fold desc="LISTENERS">
    public interface OnActionListener {
        void onVideoUploadSuccess();

        void onVideoUploadError(String pVideoToken);

        void onError(int pResponseCode);
    }

    private OnActionListener mOnActionListener;
    // </editor-fold>


    // <editor-fold desc="CONSTRUCTOR && LIFECYCLE">
    public static VideoUploadFrag newInstance(String pPath) {
        Bundle args = new Bundle( );
        args.putString(PATH_KEY, pPath);
        VideoUploadFrag fragment = new VideoUploadFrag( );
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context does not implement OnActionListener.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is expected to come from the arguments bundle that newInstance sets.
        assert getArguments( ) != null;
        mPath = getArguments( ).getString(PATH_KEY);
        // The request starts here, so it begins before onCreateView and does not depend on the
        // progress view.
        uploadVideo( );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_progress_bar, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        ImageView imageView = view.findViewById(R.id.loading_iv_progress_bar_layout);
        TextView titleTV = view.findViewById(R.id.title_tv_progress_bar_layout);
        titleTV.setText(Strings.get(R.string.label_uploading));
        // The GIF is loaded with memory and disk caching both turned off, so Glide decodes it from
        // the raw resource each time the view is created.
        Glide
                .with(this)
                .asGif( )
                .load(R.raw.progress_bar_black)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    @Override
    public void onDetach() {
        mOnActionListener = null;
        super.onDetach( );
    }
    // </editor-fold>


    // <editor-fold desc="Abstracts">
    @Override
    protected boolean backPressAllowed() {
        // Back press is blocked so the user cannot leave the screen during the upload.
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
    // </editor-fold>


    // <editor-fold desc="API Upload Video">
    private void uploadVideo() {
        final KYCActivity activity = getKYCActivity( );
        // With no KYCActivity, no request is sent, mCancelable stays null, and no host callback is
        // ever called.
        if (activity == null) return;

        mCancelable = RequestManager.getInstance( )
                .privateLongRequest(new UploadVideoRequest<>(Mati.getInstance( ).getClientId( ),
                        activity.getVideoToken( ),
                        activity.getUserIdentityId( ),
                        Mati.getInstance( ).getMetadata( ),
                        mPath,
                        VideoUploadResponse.class),
                        new RequestManager.Callback<VideoUploadResponse>( ) {
                            @Override
                            public void callback(VideoUploadResponse pResponse) {
                                // Cleared first, so a later call to cancelUploading does nothing
                                // for a request that has already finished.
                                mCancelable = null;
                                // The result is dropped if the activity captured at the start has
                                // been destroyed or the fragment has been detached.
                                if (activity.isDestroyed( ) || mOnActionListener == null) return;
                                // Success needs both flags. A successful response that is not
                                // alive, and is not flagged as a connection error, goes to
                                // onVideoUploadError with the token the server returned.
                                if (pResponse.isSuccess( ) && pResponse.isAlive( )) {
                                    mOnActionListener.onVideoUploadSuccess( );
                                } else if (pResponse.isInternetConnectionError( )) {
                                    mOnActionListener.onError(pResponse.getResponseCode( ));
                                } else {
                                    mOnActionListener.onVideoUploadError(pResponse.getVideoToken( ));
                                }
                            }
                        });
    }

    public void cancelUploading() {
        // Does nothing when no request is in flight.
        if (mCancelable != null) mCancelable.cancel( );
    }
    // </editor-fold>

}
