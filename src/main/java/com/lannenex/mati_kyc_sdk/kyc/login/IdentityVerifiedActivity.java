/*
 * Shows a confirmation screen that closes itself two seconds after creation through the same path
 * as a back press, returning RESULT_CANCELED with an intent whose EXTRA_KEY_CHECK is 3.
 * StartVerificationActivity treats any result from this screen as completion.
 */
package com.lannenex.mati_kyc_sdk.kyc.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.lannenex.mati_kyc_sdk.MatiLoginManager;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.BaseToolbarActivity;

import java.lang.ref.WeakReference;

public class IdentityVerifiedActivity extends BaseToolbarActivity {

    private Intent mData = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity_verified);

        mData.putExtra(MatiLoginManager.EXTRA_KEY_CHECK, 3);

        initToolbar(findViewById(R.id.toolbar));

        // Auto dismiss after 2 seconds
        new Handler().postDelayed(new CloseActivityWeakRunnable(this), 2000);
    }

    @Override
    public void finish() {
        super.finish();
        // Slide down the activity
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, mData);
        super.onBackPressed();
    }

    private static class CloseActivityWeakRunnable implements Runnable {

        private WeakReference<Activity> mActivityWeakReference;

        CloseActivityWeakRunnable(Activity pActivity) {
            mActivityWeakReference = new WeakReference<>(pActivity);
        }

        @Override
        public void run() {
            if(mActivityWeakReference.get() != null) {
                mActivityWeakReference.get().onBackPressed();
            }
        }
    }

    @Override
    protected int getTitleResource() {
        return 0;
    }
}
