/*
 * GET request for the merchants/me endpoint, authorised with the client id as a bearer token.
 */
package com.lannenex.mati_kyc_sdk.server.request;

import com.lannenex.mati_kyc_sdk.server.Request;
import com.lannenex.mati_kyc_sdk.server.Response;

public class GetClientInfoRequest<T extends Response> extends Request<T> {

    public GetClientInfoRequest(String pClientId) {
        // Without a class argument the reply is parsed as the base Response type; the cast to
        // Class<T> is unchecked.
        this(pClientId, (Class<T>) Response.class);
    }

    public GetClientInfoRequest(String pClientId, Class<T> pClazz) {
        super(pClazz);
        setMethod(Method.GET);
        setEndpoint("merchants/me");
        putInHeaders("Authorization", "Bearer " + pClientId);
    }
}
