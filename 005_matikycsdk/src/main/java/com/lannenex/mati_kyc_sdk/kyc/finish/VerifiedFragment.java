/*
 * Shows the final screen of the flow. It inflates the verified layout, supplies title and action
 * text from string resources, and sends a single-click on the action to the hosting Context, which
 * must implement OnActionListener.
 */
package com.lannenex.mati_kyc_sdk.kyc.finish;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;

public class VerifiedFragment extends KYCBaseFragment {

    public interface OnActionListener {
        void onDoneClicked();
    }

    private OnActionListener mOnActionListener;

    // region Life cycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host Context must implement OnActionListener, or this cast throws ClassCastException
        // during attach.
        mOnActionListener = (OnActionListener)context;
    }

    @Override
    public void onDetach() {
        // Cleared before the fragment detaches, so a click that arrives later finds null and is
        // dropped.
        mOnActionListener = null;
        super.onDetach();
    }
    // endregion

    @Override
    public int getPosition() {
        return 3;
    }

    @Override
    public String getTitle() {
        return Strings.get(R.string.title_verified);
    }

    @Override
    public String getDescription() {
        // No description text is supplied for this screen.
        return "";
    }

    @Override
    public String getActionName() {
        return Strings.get(R.string.action_verified);
    }

    @Nullable
    @Override
    public View.OnClickListener getOnActionClickListener() {
        // A new listener is built on each call. The null check skips the callback once onDetach
        // has cleared the host.
        return new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mOnActionListener != null) {
                    mOnActionListener.onDoneClicked();
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verified, container, false);
    }

}
