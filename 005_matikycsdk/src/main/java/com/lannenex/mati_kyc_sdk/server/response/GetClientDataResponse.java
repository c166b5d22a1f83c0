/*
 * Parses the merchant-info success payload into a MerchantData holding the optional name and photo
 * strings. It also builds a Configurations from the first element of the "configurations" array.
 * Both getters return null until a successful response has been parsed; error responses fill only
 * the inherited message.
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
            // Created before any field is checked, so after a success parse getMerchantData is
            // non-null even when name and photo are absent.
            mMerchantData = new MerchantData();

            if (pJSONObject.has("name") && pJSONObject.get("name") instanceof String) {
                mMerchantData.setName(pJSONObject.getString("name"));
            }
            if (pJSONObject.has("photo") && pJSONObject.get("photo") instanceof String) {
                mMerchantData.setPhoto(pJSONObject.getString("photo"));
            }

            // A missing or empty configurations array throws, leaving mConfigurations null while
            // the merchant data already set is kept.
            mConfigurations = Configurations.fromJson(pJSONObject.getJSONArray("configurations").getJSONObject(0));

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
