package com.lannenex.mati_kyc_sdk.server.request;

import com.lannenex.mati_kyc_sdk.server.Request;
import com.lannenex.mati_kyc_sdk.server.Response;

/**
 * Link identity request
 *
 * @param <T> Response type
 */
public class LinkIdentityRequest<T extends Response> extends Request<T> {

    /**
     * Request constructor
     *
     * @param pClientId  Client's token for authorization
     * @param pIdentity  Identity for link
     * @param pClassType The class type of the response
     */
    public LinkIdentityRequest(String pClientId, String pIdentity, Class<T> pClassType) {
        super(pClassType);
        setMethod(Method.PUT);
        // The trailing slash is part of the endpoint. The identity travels in the JSON body, not
        // in the path.
        setEndpoint("kyc/identities/");
        // There is no multipart part, so the body is sent as JSON and this header labels it.
        putInHeaders("Content-Type", "application/json");
        putInHeaders("Authorization", "Bearer " + pClientId);
        put("identity", pIdentity);
    }
}
