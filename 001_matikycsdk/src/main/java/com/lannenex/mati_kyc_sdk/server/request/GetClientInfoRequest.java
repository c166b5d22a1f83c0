package com.lannenex.mati_kyc_sdk.server.request;

import com.lannenex.mati_kyc_sdk.server.Request;
import com.lannenex.mati_kyc_sdk.server.Response;

/**
 * Get client information request
 *
 * @param <T> Response type
 */
public class GetClientInfoRequest<T extends Response> extends Request<T> {

    /**
     * Request constructor
     *
     * @param pClientId  Client's token for authorization
     * @param pClassType The class type of the response
     */
    public GetClientInfoRequest(String pClientId, Class<T> pClassType) {
        super(pClassType);
        // There are no params, so no request body is sent.
        setMethod(Method.GET);
        setEndpoint("merchant/me");
        putInHeaders("Authorization", "Bearer " + pClientId);
    }

    /**
     * Request constructor
     *
     * @param pClientId Client's token for authorization
     */
    public GetClientInfoRequest(String pClientId) {
        // The unchecked double cast lets the base Response class stand in for T, so callers
        // receive a plain Response.
        this(pClientId, (Class<T>) (Class) Response.class);
    }
}
