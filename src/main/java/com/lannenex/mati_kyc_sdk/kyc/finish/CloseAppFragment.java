/*
 * Shows an exit-confirmation screen with two buttons and reports the user's choice to the host.
 * The host context is captured as the listener on attach and dropped on detach, so each button
 * handler checks for null before forwarding. The primary button signals exit and the secondary one
 * signals a return to verification. The screen allows back presses and hides the verification
 * progress bar while reporting the finish state.
 */
package com.lannenex.mati_kyc_sdk.kyc.finish;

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

public class CloseAppFragment extends KYCBaseFragment {

    /**
     * Contract the host context must implement; onAttach casts the context to it, so a host
     * without it fails with a ClassCastException when the fragment attaches.
     */
    public interface OnActionListener {
        void onExitConfirmed();
        void onCancelClicked();
    }

    private OnActionListener mOnActionListener;

    public static CloseAppFragment newInstance() {
        return new CloseAppFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onDetach() {
        // Cleared before the parent detaches, so a click that arrives afterwards finds null and
        // does nothing instead of calling into a host that is gone.
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    protected boolean backPressAllowed() {
        return true;
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState() {
        return VerificationProgressBar.VerificationState.FINISH;
    }

    @Override
    protected boolean isShowVerificationProgress() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_close_app, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleTV = view.findViewById(R.id.inner_title_tv_close_app_fragment);
        TextView actionPrimaryTV = view.findViewById(R.id.action_primary);
        TextView actionSecondaryTV = view.findViewById(R.id.action_secondary);

        // The primary button is exit and the secondary one is continue; the listeners assigned
        // below must keep the same pairing, or each label would trigger the other action.
        actionPrimaryTV.setText(Strings.get(R.string.label_exit));
        actionSecondaryTV.setText(Strings.get(R.string.label_continue_verification));

        actionPrimaryTV.setOnClickListener(mPrimaryActionClickListener);
        actionSecondaryTV.setOnClickListener(mSecondaryActionClickListener);

        TextView subtitleTV = view.findViewById(R.id.inner_subtitle_tv_close_app_fragment);
        titleTV.setText(Strings.get(R.string.label_want_to_exit));
        subtitleTV.setText(Strings.get(R.string.label_unsaved_changes));
    }

    /**
     * Field initializers run when the fragment is constructed, so both listener objects already
     * exist when onViewCreated assigns them to the buttons.
     */
    private View.OnClickListener mPrimaryActionClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View pView) {
            if(mOnActionListener != null)
                mOnActionListener.onExitConfirmed();
        }
    };

    private View.OnClickListener mSecondaryActionClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View pView) {
            if(mOnActionListener != null)
                mOnActionListener.onCancelClicked();
        }
    };
}
