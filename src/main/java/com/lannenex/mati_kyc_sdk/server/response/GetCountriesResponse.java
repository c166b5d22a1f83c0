/*
 * Collects the countries in a success body's "array" list into a map keyed by code, in server
 * order.
 */
package com.lannenex.mati_kyc_sdk.server.response;

import com.lannenex.mati_kyc_sdk.models.Country;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCountriesResponse extends DefaultResponse {
    private Map<String, Country> mCountries = new LinkedHashMap<>();

    @Override
    protected void parseResponseJson(JSONObject pJSONObject) {
        try {
            if (pJSONObject.has("array") && pJSONObject.get("array") instanceof JSONArray) {
                JSONArray countries = pJSONObject.getJSONArray("array");
                for (int i = 0; i < countries.length(); i++) {
                    JSONObject country = countries.getJSONObject(i);
                    String code = country.getString("code");
                    // optBoolean yields false when "unsupported" is missing, so
                    // {"code":"A","name":"X"} becomes Country("A","X",false). A missing code or
                    // name throws instead, which ends the loop but keeps the earlier entries.
                    boolean isUnsupported = country.optBoolean("unsupported");
                    // A repeated code replaces the earlier Country but keeps its first position.
                    mCountries.put(code, new Country(code, country.getString("name"), isUnsupported));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Map<String, Country> getCountries() {
        return mCountries;
    }
}
