/*
 * Shows the last screen of the verification flow. It inflates a fixed layout, takes its title and
 * action label from string resources, and turns a tap on that action into onDoneClicked on the
 * hosting context. The host is captured in onAttach and dropped in onDetach, so the click handler
 * checks for null before forwarding. The overrides report the FINISH state, hide the progress bar
 * and refuse back presses.
 */
package com.lannenex.mati_kyc_sdk.kyc;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class VerifiedFragment extends KYCBaseFragment {

    private OnActionListener mOnActionListener;

    @Override
    public void onAttach(Context pContext) {
        super.onAttach(pContext);
        // The host context must implement OnActionListener; any other host makes this cast throw
        // ClassCastException when the fragment is attached.
        mOnActionListener = (OnActionListener) pContext;
    }

    @Override
    public void onDetach() {
        mOnActionListener = null;
        super.onDetach();
    }

    public String getTitle() {
        return getString(R.string.title_verified);
    }

    public String getDescription() {
        return "";
    }

    public String getActionName() {
        return getString(R.string.action_verified);
    }

    @Nullable
    public View.OnClickListener getOnActionClickListener() {
        // A new listener is built on each call. It reads mOnActionListener only when clicked, so a
        // click reaches whichever host is attached at that moment and is dropped after onDetach.
        return new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                if (mOnActionListener != null) {
                    mOnActionListener.onDoneClicked();
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater pLayoutInflater, @Nullable ViewGroup pViewGroup, @Nullable Bundle pBundle) {
        return pLayoutInflater.inflate(R.layout.fragment_verified, pViewGroup, false);
    }

    public interface OnActionListener {
        void onDoneClicked();
    }

    @Override
    protected boolean backPressAllowed() {
        return false;
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState() {
        return VerificationProgressBar.VerificationState.FINISH;
    }

    @Override
    protected boolean isShowVerificationProgress() {
        return false;
    }
}
