/*
 * Mutable holder filled through its setters; both values stay null until set.
 */
package com.lannenex.mati_kyc_sdk.models;

/**
 * The merchant's name and photo, as the server's merchant data gives them.
 */
public class MerchantData {
    private String mName;
    private String mPhoto;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPhoto() {
        return mPhoto;
    }

    public void setPhoto(String photo) {
        mPhoto = photo;
    }
}
