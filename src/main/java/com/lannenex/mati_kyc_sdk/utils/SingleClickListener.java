package com.lannenex.mati_kyc_sdk.utils;

import android.os.SystemClock;
import android.view.View;

public abstract class SingleClickListener implements View.OnClickListener {

    private long mLastClickTime = 0;

    @Override
    public void onClick(View pV) {
        // Ignore clicks that come within one second of the previous one
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        // Set only for accepted clicks, so the one-second window starts at the last accepted
        // click, not the last tap.
        mLastClickTime = SystemClock.elapsedRealtime();
        onSingleClick(pV);
    }

    public abstract void onSingleClick(View v);
}
