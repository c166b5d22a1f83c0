/*
 * Base server response that sends the received JSON either to a success parser, which does nothing
 * here and is meant for subclasses to override, or to an error parser that extracts a readable
 * message. setResponseJson chooses the branch from isSuccess() at the moment it is called.
 * getErrorMessage stays null when no usable message is found.
 */
package com.lannenex.mati_kyc_sdk.server.response;

import com.lannenex.mati_kyc_sdk.server.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultResponse extends Response {

    private String mErrorMessage;

    /**
     * The branch depends on isSuccess(), so that state must already be set when the JSON arrives,
     * or the wrong parser runs.
     */
    @Override
    public void setResponseJson(JSONObject pJSONObject) {

        if (isSuccess()) {
            parseResponseJson(pJSONObject);
        } else {
            parseErrorJson(pJSONObject);
        }
    }

    /**
     * Subclasses override this to read the success payload.
     */
    protected void parseResponseJson(JSONObject pJSONObject) {

    }

    protected void parseErrorJson(JSONObject pJSONObject) {

        try {
            // Example: {"details":[{"message":"Bad file"}],"message":"x"} gives "Bad file". An
            // empty details array, or a first entry without message, falls through to the
            // top-level string message.
            if (pJSONObject.has("details") && pJSONObject.get("details") instanceof JSONArray
                    && pJSONObject.getJSONArray("details").length() > 0
                    && pJSONObject.getJSONArray("details").getJSONObject(0).has("message")) {

                mErrorMessage = pJSONObject.getJSONArray("details").getJSONObject(0).getString("message");
            } else if (pJSONObject.has("message") && pJSONObject.get("message") instanceof String) {
                mErrorMessage = pJSONObject.getString("message");
            }

        } catch (JSONException pE) {
            // A malformed payload ends here, for example when the first details element is not an
            // object, and mErrorMessage keeps its previous value.
            pE.printStackTrace();
        }
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
