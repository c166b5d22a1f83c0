/*
 * Turns a reply's JSON body into either success data or an error message, choosing the branch from
 * isSuccess() at call time. Subclasses override parseResponseJson to read their own fields and may
 * extend parseErrorJson. Callers then read getErrorMessage and isInternetConnectionError.
 */
package com.lannenex.mati_kyc_sdk.server.response;

import com.lannenex.mati_kyc_sdk.server.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultResponse extends Response {

    private String mErrorMessage;

    @Override
    public void setResponseJson(JSONObject pJSONObject) {
        if (isSuccess()) {
            parseResponseJson(pJSONObject);
        } else {
            parseErrorJson(pJSONObject);
        }
    }

    protected void parseResponseJson(JSONObject pJSONObject) {
        // default nothing to parse
    }

    protected void parseErrorJson(JSONObject pJSONObject) {
        try {
            // A message inside the first element of a non-empty details array wins over a
            // top-level message. If neither is present, mErrorMessage stays null.
            if (pJSONObject.has("details") && pJSONObject.get("details") instanceof JSONArray && pJSONObject.getJSONArray("details").length() > 0 && pJSONObject.getJSONArray("details").getJSONObject(0).has("message")) {
                mErrorMessage = pJSONObject.getJSONArray("details").getJSONObject(0).getString("message");
            }else if (pJSONObject.has("message") && pJSONObject.get("message") instanceof String) {
                mErrorMessage = pJSONObject.getString("message");
            }

        } catch (JSONException pE) {
            pE.printStackTrace();
        }
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public boolean isInternetConnectionError() {
        return getResponseCode() == 408 || getResponseCode() == -2;
    }
}
