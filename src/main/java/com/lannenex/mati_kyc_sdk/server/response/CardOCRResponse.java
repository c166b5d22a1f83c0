/*
 * Parses a card-recognition reply into an IdentityDocument and reads the upload-document link
 * token through CreateIdentityResponse.linkToken. The token is read on both the success and error
 * paths, so getToken can return it even when the server reports an error.
 */
package com.lannenex.mati_kyc_sdk.server.response;

import com.lannenex.mati_kyc_sdk.models.IdentityDocument;

import org.json.JSONObject;

public class CardOCRResponse extends DefaultResponse {

    private IdentityDocument mIdentityDocument;
    private String mToken;

    @Override
    protected void parseResponseJson(JSONObject pJSONObject) {
        mIdentityDocument = IdentityDocument.fromJson(pJSONObject);
        mToken = CreateIdentityResponse.linkToken(pJSONObject, "upload-document");
    }

    @Override
    protected void parseErrorJson(JSONObject pJSONObject) {
        super.parseErrorJson(pJSONObject);
        // The inherited error message is parsed first; the token is then read from the same error
        // JSON.
        mToken = CreateIdentityResponse.linkToken(pJSONObject, "upload-document");
    }

    public IdentityDocument getIdentityDocument() {
        return mIdentityDocument;
    }

    /**
     * The token of the document upload link that the server hands back, on success and on error.
     */
    public String getToken() {
        return mToken;
    }
}
