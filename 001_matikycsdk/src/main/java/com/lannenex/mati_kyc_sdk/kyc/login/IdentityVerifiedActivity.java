/*
 * Shows a confirmation screen with a toolbar whose left image goes back and whose content follows
 * the shared merchant data.
 */
package com.lannenex.mati_kyc_sdk.kyc.login;

import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.models.MerchantData;
import com.lannenex.mati_kyc_sdk.widgets.MatiToolbar;

public class IdentityVerifiedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity_verified);

        final MatiToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setStatusBarHeightMargin();
        toolbar.setOnLeftImageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Observing with this activity as lifecycle owner stops updates once it is destroyed; a
        // null value from the LiveData goes straight to the toolbar.
        Mati.getInstance().getMerchantLiveData().observe(this, new Observer<MerchantData>() {
            @Override
            public void onChanged(@Nullable MerchantData pMerchantData) {
                toolbar.updateData(pMerchantData);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the closing screen slides down instead of using the
        // default exit transition.
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }
}
