/*
 * Wraps a string-keyed map of arbitrary values built through the nested Builder. Mati stores one
 * through setMetadata.
 */
package com.lannenex.mati_kyc_sdk;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class Metadata {

    private Map<String, Object> mData;

    private Metadata(@NonNull Map<String, Object> pData) {
        mData = pData;
    }

    public Map<String, Object> toMap() {
        return mData;
    }

    public static class Builder {

        private Map<String, Object> mMetadata = new HashMap<>();

        public Builder with(String pKey, Object pValue) {
            mMetadata.put(pKey, pValue);
            return this;
        }

        public Metadata build() {
            // The built Metadata shares the builder's map, so later with calls on the same builder
            // change it too.
            return new Metadata(mMetadata);
        }
    }
}
