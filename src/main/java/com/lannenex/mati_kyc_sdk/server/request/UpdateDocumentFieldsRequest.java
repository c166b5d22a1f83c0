package com.lannenex.mati_kyc_sdk.server.request;

import com.lannenex.mati_kyc_sdk.server.Request;
import com.lannenex.mati_kyc_sdk.server.Response;

import org.json.JSONArray;

/**
 * Update document fields request
 *
 * @param <T> Response type
 */
public class UpdateDocumentFieldsRequest<T extends Response> extends Request<T> {

    /**
     * Request constructor
     *
     * @param pClientId    Client's token for authorization
     * @param pDocumentId  Client's document id
     * @param pOCRFields   Document OCR fields
     * @param pClassType   The class type of the response
     */
    public UpdateDocumentFieldsRequest(String pClientId, String pDocumentId, JSONArray pOCRFields, Class<T> pClassType) {
        super(pClassType);
        setMethod(Method.PATCH);
        // The document id is inserted into the path as given, without URL encoding.
        setEndpoint("documents/" + pDocumentId);
        putInHeaders("Content-Type", "application/json");
        putInHeaders("Authorization", "Bearer " + pClientId);
        // There is no multipart part, so this array is sent inside the JSON body built by
        // toJsonObject() under "fields".
        put("fields", pOCRFields);
    }
}
