/*
 * Builds a GET to merchants/me for the merchant tied to the given client id, which is sent as the
 * bearer token.
 */
package com.lannenex.mati_kyc_sdk.server.request

import com.lannenex.mati_kyc_sdk.server.Request
import com.lannenex.mati_kyc_sdk.server.response.GetMerchantDataResponse

internal class GetMerchantDataRequest(pClientId: String) :
    Request<GetMerchantDataResponse>(
        GetMerchantDataResponse::class.java
    ) {
    init {
        setMethod(Method.GET)
        endpoint = "merchants/me"
        putInHeaders("Authorization", "Bearer $pClientId")
    }
}
