/*
 * Holds the app's MatiCallback and forwards activity results to MatiLoginManager, which reads the
 * callback back from it through a weak reference.
 */
package com.lannenex.mati_kyc_sdk;

import android.content.Intent;

public class MatiCallbackManager {

    private MatiCallback mMatiCallback;

    private MatiCallbackManager() {
        // Here to stop instantiation
    }

    public static MatiCallbackManager createNew() {
        return new MatiCallbackManager();
    }

    void setCallback(MatiCallback pMatiCallback) {
        mMatiCallback = pMatiCallback;
    }

    MatiCallback getCallback() {
        return mMatiCallback;
    }

    /**
     * Returns true only when the result came from the KYC flow.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return MatiLoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
