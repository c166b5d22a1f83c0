/*
 * Builds the start screen of a verification flow as an abstract fragment whose texts and main
 * image come from subclass getters. The host context is taken as the action listener on attach and
 * released on detach, so the terms click only reaches the host between those calls. onCreateView
 * inflates one layout, fills the titles, shows the encryption note and terms link only when their
 * texts are non-null, and loads the image with Glide.
 */
package com.lannenex.mati_kyc_sdk.kyc.start;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;

public abstract class StartVerificationFrag extends KYCBaseFragment {
    /**
     * Returns null unless a subclass overrides it.
     */
    public String getSecondaryActionName() {
        return null;
    }

    @Nullable
    public View.OnClickListener getOnSecondaryActionClickListener() {
        return null;
    }
    protected OnActionListener mOnActionListener;
    public interface OnActionListener {
        void onTermsAndConditionsSelected();
        void onStartVerificationSelected(String fullName, boolean isVerifyLater);
    }

    protected abstract String getOuterTitle();
    protected abstract String getInnerTitle();
    protected abstract String getInnerSubtitle();
    protected abstract String getEncryptionText();
    protected abstract String getTermsAndConditionsText();
    protected abstract int getMainImageResource();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context does not implement
        // OnActionListener, so every host of a subclass must implement it.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach; the terms click handler checks for null, so a click after
        // detaching calls nothing.
        mOnActionListener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_start_verification, container, false);
        TextView outerTitleTV = v.findViewById(R.id.outer_title_tv_start_verification_frag);
        ImageView mainIV = v.findViewById(R.id.main_iv_start_verification_frag);
        ImageView encryptionIV = v.findViewById(R.id.encryption_iv_start_verification_frag);
        TextView encryptionTV = v.findViewById(R.id.encryption_tv_start_verification_frag);
        TextView termsAndConditionsTV = v.findViewById(R.id.terms_and_conditions_tv_start_verification_frag);
        TextView innerSubtitleTV = v.findViewById(R.id.inner_subtitle_tv_start_verification_frag);
        TextView innerTitleTV = v.findViewById(R.id.inner_title_tv_start_verification_frag);

        outerTitleTV.setText(getOuterTitle());
        innerTitleTV.setText(getInnerTitle());
        innerSubtitleTV.setText(getInnerSubtitle());
        // The encryption and terms getters are each called twice, so they are expected to return
        // the same value both times; a null text leaves those views at the visibility set in the
        // layout.
        if (getEncryptionText() != null) {
            encryptionIV.setVisibility(View.VISIBLE);
            encryptionTV.setVisibility(View.VISIBLE);
            encryptionTV.setText(getEncryptionText());
        }
        if (getTermsAndConditionsText() != null) {
            termsAndConditionsTV.setVisibility(View.VISIBLE);
            termsAndConditionsTV.setText(getTermsAndConditionsText());
            termsAndConditionsTV.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (mOnActionListener != null)
                        mOnActionListener.onTermsAndConditionsSelected();
                }
            });
        }

        // Loads the int resource id returned by the subclass, using the image view's own context
        // for the Glide request.
        Glide.with(mainIV.getContext()).load(getMainImageResource()).into(mainIV);
        return v;
    }

}
