/*
 * Immutable, serializable value for one country from the server's list, with a flag marking it
 * unsupported.
 */
package com.lannenex.mati_kyc_sdk.models;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * A country of the server's list. Lists sort by name, and the searchable dialog shows the name.
 */
public class Country implements Serializable, Comparable<Country> {
    private final String mCode;
    private final String mName;
    private final boolean mUnsupported;

    public Country(String code, String name, boolean unsupported) {
        mCode = code;
        mName = name;
        mUnsupported = unsupported;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public boolean isUnsupported() {
        return mUnsupported;
    }

    @Override
    public int compareTo(@NonNull Country other) {
        // Case-sensitive, code-unit order: every upper-case ASCII name sorts before a lower-case
        // one, so "Zambia" comes before "angola"; a null name throws.
        return mName.compareTo(other.mName);
    }

    @NonNull
    @Override
    public String toString() {
        return mName;
    }
}
