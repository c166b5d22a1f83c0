/*
 * On success, reads the merchant name and photo into a new MerchantData and hands the same JSON
 * object to Configurations.fromJson. Error bodies go through the inherited error parsing.
 */
package com.lannenex.mati_kyc_sdk.server.response;

import com.lannenex.mati_kyc_sdk.Configurations;
import com.lannenex.mati_kyc_sdk.models.MerchantData;

import org.json.JSONException;
import org.json.JSONObject;

public class GetClientDataResponse extends DefaultResponse {

    private MerchantData mMerchantData;

    private Configurations mConfigurations;

    @Override
    protected void parseResponseJson(JSONObject pJSONObject) {
        try {
            // Created before any field is read, so after a success parse getMerchantData is
            // non-null even when name and photo are missing. If fromJson throws a JSONException,
            // mConfigurations stays null.
            mMerchantData = new MerchantData();
            if (pJSONObject.has("name") && pJSONObject.get("name") instanceof String) {
                mMerchantData.setName(pJSONObject.getString("name"));
            }

            if (pJSONObject.has("photo") && pJSONObject.get("photo") instanceof String) {
                mMerchantData.setPhoto(pJSONObject.getString("photo"));
            }

            mConfigurations = Configurations.fromJson(pJSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public MerchantData getMerchantData() {
        return mMerchantData;
    }

    public Configurations getConfigurations() {
        return mConfigurations;
    }
}
