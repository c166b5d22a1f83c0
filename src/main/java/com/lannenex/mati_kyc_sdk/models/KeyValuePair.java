/*
 * Pairs a string key with a value of any type; both are set in the constructor and exposed only
 * through getters.
 */
package com.lannenex.mati_kyc_sdk.models;

public class KeyValuePair {
    private String mKey;
    private Object mValue;

    public KeyValuePair(String pKey, Object pValue) {
        mKey = pKey;
        mValue = pValue;
    }

    public String getKey() {
        return mKey;
    }

    public Object getValue() {
        return mValue;
    }
}
