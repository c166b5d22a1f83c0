/*
 * Selfie tutorial step that reuses the face animation from StartFaceActivity and then opens
 * TakeSelfieActivity. Request code 0 is never checked, because the base class looks only at the
 * result code.
 */
package com.lannenex.mati_kyc_sdk.kyc.tutorial;

import android.content.Intent;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.login.TakeSelfieActivity;

public class TakeSelfieTutorialActivity extends BaseTutorialActivity {

    @Override
    int getTitleResource() {
        return R.string.take_selfie;
    }

    @Override
    int getGifResource() {
        return R.raw.face;
    }

    @Override
    void onNextClick() {
        Intent intent = new Intent(TakeSelfieTutorialActivity.this, TakeSelfieActivity.class);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_in_from_bottom, 0);
    }
}
