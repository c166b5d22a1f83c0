/*
 * Back-side INE tutorial. It shows indicator step 2, and Continue opens ScanDocumentActivity with
 * the SIDE_BACK card side. BaseTutorialActivity passes an OK scan result and its data up to
 * StartINEActivity, which forwards them to verification.
 */
package com.lannenex.mati_kyc_sdk.kyc.tutorial;

import android.content.Intent;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.login.ScanDocumentActivity;

public class TakeIneBackPhotoTutorialActivity extends BaseTutorialActivity {
    @Override
    protected int getTitleResource() {
        return R.string.ine_back;
    }

    @Override
    protected int getIndicatorPosition() {
        return 2;
    }

    @Override
    protected int getDescResource() {
        return R.string.desc_back;
    }

    @Override
    int getGifResource() {
        return R.raw.back;
    }

    @Override
    void onNextClick() {
        Intent intent = new Intent(TakeIneBackPhotoTutorialActivity.this, ScanDocumentActivity.class);
        intent.putExtra(ScanDocumentActivity.EXTRA_KEY_CARD_SIDE, ScanDocumentActivity.SIDE_BACK);
        // Request code 0 is enough, because BaseTutorialActivity.onActivityResult looks only at
        // the result code.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_in_from_bottom, 0);
    }
}
