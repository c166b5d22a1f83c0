/*
 * Front-side INE tutorial. It shows indicator step 1, and Continue opens ScanDocumentActivity with
 * SIDE_FRONT. A successful scan returns through BaseTutorialActivity to StartINEActivity, which
 * then moves on to the back side.
 */
package com.lannenex.mati_kyc_sdk.kyc.tutorial;

import android.content.Intent;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.login.ScanDocumentActivity;

public class TakeIneFrontPhotoTutorialActivity extends BaseTutorialActivity {
    @Override
    protected int getTitleResource() {
        return R.string.ine_front;
    }

    @Override
    protected int getIndicatorPosition() {
        return 1;
    }

    @Override
    protected int getDescResource() {
        return R.string.desc_front;
    }

    @Override
    int getGifResource() {
        return R.raw.front;
    }


    @Override
    void onNextClick() {
        Intent intent = new Intent(TakeIneFrontPhotoTutorialActivity.this, ScanDocumentActivity.class);
        // The card-side extra is the only difference from the back-side tutorial's launch.
        intent.putExtra(ScanDocumentActivity.EXTRA_KEY_CARD_SIDE, ScanDocumentActivity.SIDE_FRONT);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_in_from_bottom, 0);
    }
}
