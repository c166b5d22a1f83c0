/*
 * Shows the error screen that follows a failed biometric video upload, with three possible causes
 * and one button to record again. The host context must implement OnActionListener, because
 * onAttach casts it. onDetach clears the listener, so a tap after detach reaches no one. Each
 * cause comes from one string resource that holds two parts separated by a newline, and initTexts
 * splits it across a pair of text views.
 */
package com.lannenex.mati_kyc_sdk.kyc.video;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class VideoUploadErrorFrag extends KYCBaseFragment {


    // <editor-fold desc="LISTENERS">
    public interface OnActionListener {
        void onRetakeVideoSelected();
    }
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever no host is attached, and
     * mActionClickListener checks for that.
     */
    private VideoUploadErrorFrag.OnActionListener mOnActionListener;
    // </editor-fold>


    // <editor-fold desc="Constructor and lifecycle">
    public static VideoUploadErrorFrag newInstance() {
        return new VideoUploadErrorFrag( );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context does not implement OnActionListener.
        mOnActionListener = (VideoUploadErrorFrag.OnActionListener) context;
    }

    @Override
    public void onDetach() {
        // Cleared before calling super so that no retake callback reaches an activity that is
        // being detached.
        mOnActionListener = null;
        super.onDetach( );
    }
    // </editor-fold>


    // <editor-fold desc="Abstracts">
    @Override
    protected boolean backPressAllowed() {
        // Back is allowed on this error screen, unlike VideoUploadFrag, which returns false while
        // the upload runs.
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
    // </editor-fold>


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_video_upload_error, container,
                false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView outerTitleTV = view.findViewById(R.id.outer_title_tv_video_upload_error_frag);
        TextView outerSubtitleTV = view.findViewById(R.id.outer_subtitle_tv_video_upload_error_frag);

        TextView actionTV = view.findViewById(R.id.action_primary);
        actionTV.setText(Strings.get(R.string.label_repeat_biometric_test));
        actionTV.setOnClickListener(mActionClickListener);
        setUpMainActionButton(actionTV);

        outerTitleTV.setText(Strings.get(R.string.label_biometric_found_issues));
        outerSubtitleTV.setText(Strings.get(R.string.label_this_happened_because));

        // Runs after the view is inflated, because it looks up the reason views inside that view.
        initTexts(view);
    }

    private void initTexts(View view) {
        TextView firstSubtitleTV = view.findViewById(R.id.first_reason_subtitle_tv_video_upload_error_frag);
        TextView firstTitleTV = view.findViewById(R.id.first_reason_title_tv_video_upload_error_frag);
        TextView secondSubtitleTV = view.findViewById(R.id.second_reason_subtitle_tv_video_upload_error_frag);
        TextView secondTitleTV = view.findViewById(R.id.second_reason_title_tv_video_upload_error_frag);
        TextView thirdSubtitleTV = view.findViewById(R.id.third_reason_subtitle_tv_video_upload_error_frag);
        TextView thirdTitleTV = view.findViewById(R.id.third_reason_title_tv_video_upload_error_frag);

        String firstTitle = Strings.get(R.string.label_did_not_make_circles);
        String secondTitle = Strings.get(R.string.label_went_to_fast);
        String thirdTitle = Strings.get(R.string.label_did_not_look_at_camera);

        // Each string must contain a newline, or index 1 throws ArrayIndexOutOfBoundsException.
        // For "A\nB", "A" goes to the subtitle view and "B" to the title view. A trailing newline,
        // as in "A\n", also throws, because split drops trailing empty strings and leaves one
        // element.
        firstSubtitleTV.setText(firstTitle.split("\n")[0]);
        firstTitleTV.setText(firstTitle.split("\n")[1]);

        secondSubtitleTV.setText(secondTitle.split("\n")[0]);
        secondTitleTV.setText(secondTitle.split("\n")[1]);

        thirdSubtitleTV.setText(thirdTitle.split("\n")[0]);
        thirdTitleTV.setText(thirdTitle.split("\n")[1]);
    }

    // <editor-fold desc="LISTENERS - ACTIONS">
    private View.OnClickListener mActionClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View pView) {
            if (mOnActionListener != null) {
                mOnActionListener.onRetakeVideoSelected( );
            }
        }
    };
    // </editor-fold>

}
