/*
 * Shows the upload state of one recorded video and moves it through PENDING, then SUCCESS or
 * ERROR. The path arrives through the arguments from newInstance and is read back in
 * onViewCreated. The shared action button from getOnActionClickListener branches on mStatus: in
 * PENDING it starts uploadVideo, whose RequestManager callback sets the new status, redraws the
 * image and label through updateUI and reports to the host through OnActionListener. The host
 * context must implement that interface, because onAttach casts to it.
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

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.CreateIdentityVideoRequest;
import com.lannenex.mati_kyc_sdk.server.response.CreateIdentityResponse;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class VideoUploadFragment extends KYCBaseFragment {

    public static final String PATH_KEY = "PATH_KEY";

    /**
     * The path goes into the arguments bundle rather than a field, so the fragment can rebuild it
     * when the framework recreates the fragment.
     */
    public static VideoUploadFragment newInstance(final String pPath) {
        final Bundle args = new Bundle();
        args.putString(PATH_KEY, pPath);
        final VideoUploadFragment fragment = new VideoUploadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public String getDescription() { return null; }

    public enum UploadStatus {
        PENDING, SUCCESS, ERROR
    }

    /**
     * Only onUploadSuccess and onUploadError change this. No method here sets it back to PENDING,
     * so after a result the button never offers another upload from this instance.
     */
    @NonNull
    private UploadStatus mStatus = UploadStatus.PENDING;
    /**
     * Set only in onUploadSuccess, which uploadVideo always calls with false, so onContinueClicked
     * receives false after a shown upload.
     */
    private boolean mIsVerified;

    // Callback interface used to notify the hosting activity
    public interface OnActionListener {
        void onVideoUploadRequested();
        void onVideoUploadSuccess(String pIdentityId);
        void onContinueClicked(boolean pIsVerified);
        void onVideoUploadError(String pErrorMessage);
    }

    // Instance member variables.
    private String mPath;

    private ImageView mMainIV;
    private TextView mLabelUploadStatus;

    // Member variables initialized on attach
    private OnActionListener mOnActionListener;


    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OnActionListener.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onDetach() {
        // Cleared so that clicks and upload results arriving after detach skip the listener
        // through the null checks below.
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    @Nullable public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_upload, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        // Extract views from layout
        mMainIV = view.findViewById(R.id.main_image_view);
        mLabelUploadStatus = view.findViewById(R.id.label_upload_status);
        final TextView retakeTV = view.findViewById(R.id.action_retake);

        retakeTV.setText(Strings.get(R.string.retake));
        retakeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Retake leaves this screen through the activity's back handling instead of
                // restarting the upload here.
                if (getActivity() != null) getActivity().onBackPressed();
            }
        });

        // Extract arguments
        if (getArguments() != null)
            mPath = getArguments().getString(PATH_KEY);

        // Show the state matching the current upload status
        updateUI();
    }

    /**
     * Fixed position of this step, independent of status.
     */
    public int getPosition() {
        return 1;
    }

    public String getTitle() {
        return Strings.get(R.string.title_video_upload);
    }

    /**
     * The label follows the same states as the click handler: Retry for ERROR, Continue for both
     * PENDING and SUCCESS.
     */
    public String getActionName() {
        if (mStatus == UploadStatus.ERROR)
            return Strings.get(R.string.retry);
        else return Strings.get(R.string.continue_);
    }

    @Nullable
    public View.OnClickListener getOnActionClickListener() {
        return new SingleClickListener() {
            @Override
            public void onSingleClick(final View pView) {
                if (mOnActionListener != null) {
                    // PENDING logs the confirm event, tells the host, then uploads. SUCCESS
                    // forwards the stored verified flag. ERROR goes back like the retake link.
                    // Nothing happens at all while the listener is null.
                    switch (mStatus) {
                        case PENDING:
                            getKYCActivity().trackEvent("mati_liveness_upload_confirm_clicked");
                            mOnActionListener.onVideoUploadRequested();
                            uploadVideo();
                            break;
                        case SUCCESS:
                            mOnActionListener.onContinueClicked(mIsVerified);
                            break;
                        case ERROR:
                            if (getActivity() != null) {
                                getKYCActivity().trackEvent("mati_liveness_upload_cancel_retake");
                                getActivity().onBackPressed();
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * Uploads the recorded video to the server
     */
    protected void uploadVideo() {
        final KYCActivity activity = getKYCActivity();
        // Without a KYCActivity, the method returns before sending anything, and the status stays
        // PENDING.
        if (activity == null) return;

        // Nothing to upload: give control back to the user
        if (mPath == null) {
            // With no path there is nothing to send. User actions come back and the progress
            // dialog closes, but the status stays PENDING, so the button still offers the upload.
            activity.enableUserActions();
            activity.dismissProgressDialog();

            // Upload the video
        } else {
            // The request carries the client id and metadata from the Mati singleton and the local
            // file path, and the reply is parsed into CreateIdentityResponse.
            final CreateIdentityVideoRequest<CreateIdentityResponse> request = new CreateIdentityVideoRequest<>(Mati.getInstance().getClientId(), Mati.getInstance().getMetadata(), mPath, CreateIdentityResponse.class);

            RequestManager.getInstance().privateLongRequest(request, new RequestManager.Callback<CreateIdentityResponse>() {
                @Override
                public void callback(final CreateIdentityResponse pCreateIdentityResponse) {
                    // The callback uses the activity captured before the request. It restores user
                    // actions and closes the dialog on both success and error.
                    activity.enableUserActions();
                    activity.dismissProgressDialog();
                    activity.updateView(VideoUploadFragment.this);

                    // On success, the server's identity id goes to the host, with verified fixed
                    // at false.
                    if (pCreateIdentityResponse.isSuccess())
                        onUploadSuccess(pCreateIdentityResponse.getId(), false);

                    else
                        onUploadError(pCreateIdentityResponse.getErrorMessage());

                    // Runs again after mStatus has changed, so the activity reads the new state,
                    // for example Retry or Continue from getActionName.
                    activity.updateView(VideoUploadFragment.this);
                }
            });
        }
    }

    private void onUploadSuccess(final String pIdentityId, final boolean pIsVerified) {
        // The status is set before updateUI and before the listener call, so both see the new
        // state.
        mStatus = UploadStatus.SUCCESS;
        mIsVerified = pIsVerified;
        updateUI();
        if (mOnActionListener != null)
            mOnActionListener.onVideoUploadSuccess(pIdentityId);
    }

    private void onUploadError(final String pErrorMessage) {
        mStatus = UploadStatus.ERROR;
        updateUI();
        if (mOnActionListener != null)
            mOnActionListener.onVideoUploadError(pErrorMessage);
    }

    /**
     * Updates the image and label for the current upload status.
     */
    private void updateUI() {
        int drawableRes;
        String label;
        // Status picks the image and label. The default branch covers PENDING. Views must already
        // be bound by onViewCreated.
        switch (mStatus) {
            case SUCCESS:
                drawableRes = R.drawable.image_success;
                label = Strings.get(R.string.upload_success);
                break;
            case ERROR:
                drawableRes = R.drawable.image_error;
                label = Strings.get(R.string.upload_error);
                break;
            default:
                drawableRes = R.drawable.image_video;
                label = Strings.get(R.string.upload_this_video);
        }
        mMainIV.setImageResource(drawableRes);
        mLabelUploadStatus.setText(label);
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
}
