/*
 * Mutable holder for the error text passed to the error callback; the message stays null until
 * setMessage is called.
 */
package com.lannenex.mati_kyc_sdk;

/**
 * What MatiCallback.onError receives: the reason the verification could not return a result.
 */
public class LoginError {
    private String mMessage;

    public LoginError() {
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
