package com.lannenex.mati_kyc_sdk.server.request;

import com.lannenex.mati_kyc_sdk.server.Request;
import com.lannenex.mati_kyc_sdk.server.Response;

/**
 * A request to get login code
 *
 * @param <T> Response type
 */
public class RequestLoginRequest<T extends Response> extends Request<T> {

    /**
     * The request constructor
     *
     * @param pMerchantToken Merchant's token
     * @param pPhone         Client's phone
     * @param pClassType     The class type of the response
     */
    public RequestLoginRequest(String pMerchantToken, String pPhone, Class<T> pClassType) {
        super(pClassType);
        // The order relative to setMethod does not matter. Nothing is sent until the task runs.
        putInHeaders("Content-Type", "application/json");
        putInHeaders("Authorization", "Bearer " + pMerchantToken);
        setMethod(Method.POST);
        setEndpoint("merchant/login");
        put("phone", pPhone);
    }

    /**
     * The request constructor
     *
     * @param pMerchantToken Merchant's token
     * @param pPhone         Client's phone
     */
    public RequestLoginRequest(String pMerchantToken, String pPhone) {
        // The unchecked cast lets the base Response class stand in for T, so callers
        // receive a plain Response.
        this(pMerchantToken, pPhone, (Class<T>) Response.class);
    }
}
