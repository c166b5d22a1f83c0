/*
 * Shows a full-screen error whose icon, texts and action label depend on an integer code that
 * newInstance stores in the arguments bundle. onViewCreated copies that code into mErrorCode,
 * fills the views through a switch and wires the single action button. For the camera-access code
 * the button opens this app's system details settings page and back is blocked. For every other
 * code the button calls onErrorActionSelected on the host activity, which is cast to
 * OnActionListener in onAttach and dropped in onDetach.
 */
package com.lannenex.mati_kyc_sdk.kyc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

/**
 * Error screen fragment, used mostly to display unexpected network errors, or error when API version isn't supported
 */

public class BaseErrorFragment extends KYCBaseFragment {
    private static final String EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE";

    public static final int ERROR_CODE_NO_INTERNET_CONNECTION = -2;
    public static final int ERROR_CODE_CAMERA_ACCESS = -3;
    public static final int ERROR_CODE_FACE_NOT_DETECTED = 400;
    public static final int ERROR_CODE_TIME_OUT = 408;
    public static final int ERROR_CODE_LARGE_IMAGE = 413;
    public static final int ERROR_CODE_API_VERSION_NOT_SUPPORTED = 410;

    /**
     * Stays 0 until onViewCreated copies it from the arguments, so before the view exists
     * isCameraAccessError returns false and back is allowed even for the camera-access code.
     */
    private int mErrorCode;
    private OnActionListener mOnActionListener;

    /**
     * The code travels in the arguments bundle, which the framework restores on recreation, rather
     * than in a field. A value with no matching case, such as 500, is still accepted and later
     * shows the default texts.
     */
    public static BaseErrorFragment newInstance(int pErrorCode) {
        Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_ERROR_CODE, pErrorCode);
        BaseErrorFragment fragment = new BaseErrorFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnActionListener, otherwise this cast throws
        // ClassCastException while attaching.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onDetach() {
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    protected boolean backPressAllowed() {
        // If the error is caused by missing camera permission, then back action is disabled
        return !isCameraAccessError();
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState() {
        return VerificationProgressBar.VerificationState.UNKNOWN;
    }

    @Override
    protected boolean isShowVerificationProgress() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_error, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView iconIV = view.findViewById(R.id.icon_error);
        TextView titleTV = view.findViewById(R.id.label_title_error);
        TextView subtitleTV = view.findViewById(R.id.label_subtitle_error);
        TextView actionTV = view.findViewById(R.id.action_primary);
        // The retry label is the default; only the camera-access case below replaces it.
        actionTV.setText(Strings.get(R.string.label_try_again));
        actionTV.setOnClickListener(mActionClickListener);
        setUpMainActionButton(actionTV);

        // Without arguments mErrorCode keeps its current value, 0 on a fresh instance, which the
        // switch sends to the default branch.
        if (getArguments() != null) {
            mErrorCode = getArguments().getInt(EXTRA_ERROR_CODE);
        }

        switch (mErrorCode) {
            case ERROR_CODE_CAMERA_ACCESS:
                iconIV.setImageResource(R.drawable.ic_no_camera_access);
                titleTV.setText(Strings.get(R.string.label_cannot_access_camera));
                subtitleTV.setText(Strings.get(R.string.label_allow_access_your_camera));
                actionTV.setText(Strings.get(R.string.label_go_to_settings));
                break;

            case ERROR_CODE_LARGE_IMAGE:
                iconIV.setImageResource(R.drawable.ic_camera);
                titleTV.setText(Strings.get(R.string.label_large_image_error));
                subtitleTV.setText(Strings.get(R.string.label_select_image_smaller_then));
                break;

            case ERROR_CODE_FACE_NOT_DETECTED:
                iconIV.setImageResource(R.drawable.ic_face);
                titleTV.setText(Strings.get(R.string.label_biometric_face_not_detected));
                subtitleTV.setText(Strings.get(R.string.label_make_sure_face_is_visible));
                break;

            // No connection and timeout share one warning icon and the check-your-internet
            // message.
            case ERROR_CODE_NO_INTERNET_CONNECTION:
            case ERROR_CODE_TIME_OUT:
                iconIV.setImageResource(R.drawable.ic_warning);
                titleTV.setText(Strings.get(R.string.label_something_went_wrong));
                subtitleTV.setText(Strings.get(R.string.label_check_your_internet));
                break;

            case ERROR_CODE_API_VERSION_NOT_SUPPORTED:
                iconIV.setImageResource(R.drawable.ic_warning);
                titleTV.setText(Strings.get(R.string.label_unsupported_api));
                subtitleTV.setText(Strings.get(R.string.label_version_not_supported));
                break;

            // Any unlisted code, for example 0 or 500, gets the generic unexpected-error text.
            default:
                iconIV.setImageResource(R.drawable.ic_warning);
                titleTV.setText(Strings.get(R.string.label_something_went_wrong));
                subtitleTV.setText(Strings.get(R.string.label_unexpected_error));
                break;
        }
    }

    boolean isCameraAccessError() {
        return mErrorCode == ERROR_CODE_CAMERA_ACCESS;
    }

    private View.OnClickListener mActionClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View pView) {
            // After onDetach both the activity and mOnActionListener are null, so a click on a
            // detached fragment reaches neither branch and does nothing.
            if (isCameraAccessError() && getKYCActivity() != null) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package URI built from the app's own package name makes the details-settings
                // intent open this app's page, where camera access can be granted.
                Uri uri = Uri.fromParts("package", getKYCActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } else if (mOnActionListener != null) {
                mOnActionListener.onErrorActionSelected();
            }
        }
    };

    public interface OnActionListener {
        void onErrorActionSelected();
    }

}
