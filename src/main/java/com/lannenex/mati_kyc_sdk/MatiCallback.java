/*
 * Receives the outcome of one KYC flow: success, cancel or error.
 */
package com.lannenex.mati_kyc_sdk;

public interface MatiCallback {

    void onSuccess(LoginResult pResult);

    void onCancel();

    void onError(LoginError pError);
}
