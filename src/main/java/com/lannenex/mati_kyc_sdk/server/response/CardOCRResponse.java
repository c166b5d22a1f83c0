package com.lannenex.mati_kyc_sdk.server.response;

import com.lannenex.mati_kyc_sdk.models.IdentityDocument;

import org.json.JSONObject;

public class CardOCRResponse extends DefaultResponse {

    private IdentityDocument mIdentityDocument;

    /**
     * Called only on success. The whole body is read as one identity document.
     */
    @Override
    protected void parseResponseJson(JSONObject pJSONObject) {
        mIdentityDocument = IdentityDocument.fromJson(pJSONObject);

    }

    public IdentityDocument getIdentityDocument() {
        return mIdentityDocument;
    }
}
