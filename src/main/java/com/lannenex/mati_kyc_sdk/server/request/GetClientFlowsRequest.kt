/*
 * Builds a GET for a merchant's flows at merchants/{merchantId}/flows, authorized with the client
 * id.
 */
package com.lannenex.mati_kyc_sdk.server.request

import com.lannenex.mati_kyc_sdk.server.Request
import com.lannenex.mati_kyc_sdk.server.response.GetClientFlowsResponse

internal class GetClientFlowsRequest(pMerchantId: String, pClientId: String) :
    Request<GetClientFlowsResponse>(
        GetClientFlowsResponse::class.java
    ) {
    init {
        setMethod(Method.GET)
        endpoint = "merchants/$pMerchantId/flows"
        // The client id is sent directly as the bearer token.
        putInHeaders("Authorization", "Bearer $pClientId")
    }
}
