/*
 * Shows the opening screen of the flow, reporting position 0 with a title, description and action
 * label read from string resources. After the layout is inflated, onViewCreated fills the steps
 * title, the two step labels and the bottom label from resources. The action button's single click
 * is passed to the hosting Context, which must implement OnActionListener, so the host decides
 * what happens when verification is started.
 */
package com.lannenex.mati_kyc_sdk.kyc.start;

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

public class StartVerificationFragment extends KYCBaseFragment {

    public interface OnActionListener {
        void onStartVerificationSelected();
    }

    private OnActionListener mOnActionListener;

    // region Life cycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a Context that does not implement OnActionListener throws
        // ClassCastException here.
        mOnActionListener = (OnActionListener)context;
    }

    @Override
    public void onDetach() {
        // Dropping the host reference before detaching keeps clicks after detach from reaching it.
        mOnActionListener = null;
        super.onDetach();
    }
    // endregion

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public String getTitle() {
        return Strings.get(R.string.title_start);
    }

    @Override
    public String getDescription() {
        return Strings.get(R.string.desc_start);
    }

    @Override
    public String getActionName() {
        return Strings.get(R.string.action_start);
    }

    @Nullable
    @Override
    public View.OnClickListener getOnActionClickListener() {
        // Each call returns a fresh listener. A click after onDetach does nothing because the
        // reference is null by then.
        return new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mOnActionListener != null) {
                    mOnActionListener.onStartVerificationSelected();
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start_verification, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so these ids must exist in fragment_start_verification, or
        // findViewById returns null and setText throws.
        TextView stepsTitleLabel = view.findViewById(R.id.label_steps_title);
        stepsTitleLabel.setText(Strings.get(R.string.steps_title));
        TextView step1Label = view.findViewById(R.id.label_step_1);
        step1Label.setText(Strings.get(R.string.step_1));
        TextView step2Label = view.findViewById(R.id.label_step_2);
        step2Label.setText(Strings.get(R.string.step_2));
        TextView bottomLabel = view.findViewById(R.id.label_bottom);
        bottomLabel.setText(Strings.get(R.string.your_info_secured));
    }

}
