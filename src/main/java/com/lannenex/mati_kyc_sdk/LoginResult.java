package com.lannenex.mati_kyc_sdk;

import android.support.annotation.Nullable;

/**
 * Immutable outcome of one login flow, built only inside this package. MatiLoginManager sets
 * success exactly when the identity id is non-null.
 */
public class LoginResult {

    private final boolean success;

    @Nullable private final String identityId;

    LoginResult(boolean pSuccess, @Nullable String pIdentityId) {
        identityId = pIdentityId;
        success = pSuccess;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The id of the identity that was created during the kyc process.
     * <p>It is {@code null} if {@link LoginResult#success} is false</p>
     * @return a string of the id or {@code null} if there is no created identity
     */
    @Nullable
    public String getIdentityId() {
        return identityId;
    }
}
