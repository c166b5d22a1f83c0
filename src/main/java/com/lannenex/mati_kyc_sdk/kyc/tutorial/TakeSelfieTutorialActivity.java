/*
 * Selfie tutorial at indicator step 0 with the face animation. Continue opens TakeSelfieActivity
 * with no extras, and BaseTutorialActivity passes an OK result up to the caller.
 */
package com.lannenex.mati_kyc_sdk.kyc.tutorial;

import android.content.Intent;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.login.TakeSelfieActivity;

public class TakeSelfieTutorialActivity extends BaseTutorialActivity {
    @Override
    protected int getTitleResource() {
        return R.string.selfie;
    }

    @Override
    protected int getIndicatorPosition() {
        return 0;
    }

    @Override
    protected int getDescResource() {
        return R.string.desc_selfie;
    }

    @Override
    int getGifResource() {
        return R.raw.face;
    }

    @Override
    void onNextClick() {
        Intent intent = new Intent(TakeSelfieTutorialActivity.this, TakeSelfieActivity.class);
        // Request code 0 is enough, because the base class checks only the result code.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_in_from_bottom, 0);
    }
}
