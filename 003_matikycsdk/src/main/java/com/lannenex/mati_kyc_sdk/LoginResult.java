/*
 * Holds whether a login succeeded; only code in this package can create one, because the
 * constructor is package-private.
 */
package com.lannenex.mati_kyc_sdk;

public class LoginResult {

    private boolean success;

    LoginResult(boolean pSuccess) {
        this.success = pSuccess;
    }

    public boolean isSuccess() {
        return success;
    }

}
