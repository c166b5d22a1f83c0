/*
 * Final "you are done" screen whose one button hands a user identity id and its front document and
 * video tokens to the host. If the host activity already holds an identity id, the button forwards
 * that id with the activity's tokens at once. Otherwise it blocks user actions, shows a progress
 * dialog and asks the server to create an identity from the client id and metadata. When the reply
 * arrives it restores the UI and forwards either the new id and tokens or the error code. Back
 * presses are refused on this screen.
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

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.CreateIdentityRequest;
import com.lannenex.mati_kyc_sdk.server.response.CreateIdentityResponse;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class VerifiedFragment extends KYCBaseFragment {

    /**
     * Implemented by the host: onDoneClicked receives the identity id and tokens, and onError
     * receives the server's response code when creating an identity fails.
     */
    public interface OnActionListener {
        void onDoneClicked(String pUserIdentityId, String pFrontDocToken, String pVideoToken);
        void onError(int pResponseCode);
    }

    private OnActionListener mOnActionListener;

    public static VerifiedFragment newInstance() {
        return new VerifiedFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onDetach() {
        // Cleared on detach; every call site checks for null, so a click or late server reply
        // after detach reaches no host.
        mOnActionListener = null;
        super.onDetach();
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

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_verified, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView innerTitleTV = view.findViewById(R.id.inner_title_tv_verified_frag);
        TextView innerSubtitleTV = view.findViewById(R.id.inner_subtitle_tv_verified_frag);
        TextView actionTV = view.findViewById(R.id.action_primary);

        actionTV.setText(Strings.get(R.string.label_done));
        actionTV.setOnClickListener(mActionClickListener);
        setUpMainActionButton(actionTV);

        innerTitleTV.setText(Strings.get(R.string.label_you_are_done));
        innerSubtitleTV.setText(Strings.get(R.string.label_congrats));
    }

    private View.OnClickListener mActionClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Null when the fragment is not attached to a KYCActivity, in which case the click is
            // ignored.
            final KYCActivity activity = getKYCActivity();
            if(activity == null) return;

            // The presence of an identity id picks the path: an existing id skips the network call
            // and forwards the activity's stored tokens.
            if(activity.getUserIdentityId() != null) {
                if(mOnActionListener != null)
                    mOnActionListener.onDoneClicked(activity.getUserIdentityId(),
                            activity.getFrontDocToken(), activity.getVideoToken());
            } else {
                // No identity yet: create one on the server first
                activity.disableUserActions();
                // The dialog and disabled actions stay in place until the callback reverses them;
                // if the activity is destroyed first, the callback returns early and leaves them
                // untouched.
                activity.showProgressDialog(null);
                RequestManager.getInstance()
                        .privateRequest(new CreateIdentityRequest<>(Mati.getInstance().getClientId(),
                                Mati.getInstance().getMetadata(), CreateIdentityResponse.class), new RequestManager.Callback<CreateIdentityResponse>() {
                            @Override
                            public void callback(CreateIdentityResponse pResponse) {
                                // The reply can arrive after the activity is gone; returning here
                                // avoids every UI call on a destroyed activity.
                                if (activity.isDestroyed()) return;

                                activity.enableUserActions();
                                activity.dismissProgressDialog();

                                // On success the server-issued id and tokens are forwarded, not
                                // the activity's values, since the activity's id was null on this
                                // path.
                                if (pResponse.isSuccess()) {
                                    if (mOnActionListener != null)
                                        mOnActionListener.onDoneClicked(pResponse.getId(),
                                                pResponse.getFrontDocToken(), pResponse.getVideoToken());
                                } else {
                                    if(mOnActionListener != null) {
                                        // The server's response code is passed on unchanged, and
                                        // the host decides how to handle the failure.
                                        mOnActionListener.onError(pResponse.getResponseCode());
                                    }
                                }
                            }
                        });
            }
        }
    };
}
