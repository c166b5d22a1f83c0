/*
 * Back-side tutorial step that shows the back-card title and animation, then opens
 * ScanDocumentActivity with SIDE_BACK. The base class relays the scan's OK result to
 * StartINEActivity, which copies its extras into verification.
 */
package com.lannenex.mati_kyc_sdk.kyc.tutorial;

import android.content.Intent;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.login.ScanDocumentActivity;

public class TakeIneBackPhotoTutorialActivity extends BaseTutorialActivity {

    @Override
    int getTitleResource() {
        return R.string.take_ine_pic_back;
    }

    @Override
    int getGifResource() {
        return R.raw.back;
    }

    @Override
    void onNextClick() {
        Intent intent = new Intent(TakeIneBackPhotoTutorialActivity.this, ScanDocumentActivity.class);
        intent.putExtra(ScanDocumentActivity.EXTRA_KEY_CARD_SIDE, ScanDocumentActivity.SIDE_BACK);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_in_from_bottom, 0);
    }
}
