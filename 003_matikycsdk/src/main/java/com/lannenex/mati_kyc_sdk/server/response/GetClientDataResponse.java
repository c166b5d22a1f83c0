/*
 * Reads the merchant name and photo from the response JSON into a MerchantData object, which
 * callers fetch with getMerchantData.
 */
package com.lannenex.mati_kyc_sdk.server.response;

import com.lannenex.mati_kyc_sdk.models.MerchantData;

import org.json.JSONException;
import org.json.JSONObject;

public class GetClientDataResponse extends DefaultResponse {

    private MerchantData mMerchantData;

    @Override
    protected void parseResponseJson(JSONObject pJSONObject) {
        try {
            // Created before any check, so a parsed response always has a non-null MerchantData,
            // even when both fields are absent.
            mMerchantData = new MerchantData();
            // Only string values count: a missing, null or numeric field leaves the property
            // unset.
            if (pJSONObject.has("name") && pJSONObject.get("name") instanceof String) {
                mMerchantData.setName(pJSONObject.getString("name"));
            }
            if (pJSONObject.has("photo") && pJSONObject.get("photo") instanceof String) {
                mMerchantData.setPhoto(pJSONObject.getString("photo"));
            }
        } catch (JSONException pE) {
            pE.printStackTrace();
        }
    }

    public MerchantData getMerchantData() {
        return mMerchantData;
    }
}
