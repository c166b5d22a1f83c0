/*
 * Base for the verification screens: it keeps the hosting KYCActivity between attach and detach
 * and declares the values the activity reads for the toolbar, progress step and action button.
 */
package com.lannenex.mati_kyc_sdk.kyc;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class KYCBaseFragment extends Fragment {

    private KYCActivity mKYCActivity;

    @Override
    public void onAttach(Context pContext) {
        super.onAttach(pContext);

        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        mKYCActivity = (KYCActivity) pContext;
    }

    @Override
    public void onDetach() {
        mKYCActivity = null;
        super.onDetach();
    }

    @Nullable
    protected KYCActivity getKYCActivity() {
        return mKYCActivity;
    }

    public abstract int getPosition();

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract String getActionName();

    @Nullable
    public abstract View.OnClickListener getOnActionClickListener();
}
