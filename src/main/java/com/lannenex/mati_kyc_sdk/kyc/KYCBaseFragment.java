/*
 * Base for screens hosted by KYCActivity. It keeps the activity between onAttach and onDetach and
 * makes each screen declare its back, progress-visibility and verification-state settings. It also
 * colours action buttons from the shared Mati configurations, leaving them unchanged when no
 * configurations are available.
 */
package com.lannenex.mati_kyc_sdk.kyc;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.Configurations;
import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public abstract class KYCBaseFragment extends Fragment {

    private KYCActivity mKYCActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a KYCActivity, otherwise this cast throws ClassCastException.
        mKYCActivity = (KYCActivity) context;
    }

    @Override
    public void onDetach() {
        mKYCActivity = null;
        super.onDetach();
    }

    /**
     * If back action is allowed in this screen
     */
    protected abstract boolean backPressAllowed();

    /**
     * Verification state this screen reports to the progress bar
     */
    protected abstract VerificationProgressBar.VerificationState getVerificationState();

    /**
     * If progress bar is to be shown in this screen
     */
    protected abstract boolean isShowVerificationProgress();

    protected void setUpMainActionButton(TextView actionTV) {
        Configurations configurations = Mati.getInstance().getConfigurations().getValue();
        // With no configurations the button keeps its layout colours.
        if (configurations == null) {
            return;
        }
        // SRC_OVER draws the configured colour over the background drawable, and the text colour
        // switches to the inverse resource on a dark background.
        actionTV.getBackground().setColorFilter(configurations.getColor(), PorterDuff.Mode.SRC_OVER);
        int textColor;
        if (configurations.isDarkBackgroundColor()) {
            textColor = R.color.matiPrimaryTextInverse;
        } else {
            textColor = R.color.matiPrimaryText;
        }
        actionTV.setTextColor(ContextCompat.getColor(actionTV.getContext(), textColor));
    }

    protected void setUpSecondaryActionButton(TextView actionTV) {
        Configurations configurations = Mati.getInstance().getConfigurations().getValue();
        if (configurations == null) {
            return;
        }
        // The background must be a GradientDrawable, otherwise this cast throws; it gets a 2-pixel
        // stroke and text in the configured colour.
        GradientDrawable myGrad = (GradientDrawable) actionTV.getBackground();
        myGrad.setStroke(2,configurations.getColor());
        actionTV.setTextColor(configurations.getColor());
    }

    /**
     * Null outside the onAttach to onDetach window, so callers check it before use.
     */
    @Nullable
    protected KYCActivity getKYCActivity() {
        return mKYCActivity;
    }
}
