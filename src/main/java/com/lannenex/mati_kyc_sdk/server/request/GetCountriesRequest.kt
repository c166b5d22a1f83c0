package com.lannenex.mati_kyc_sdk.server.request

import com.lannenex.mati_kyc_sdk.server.Request
import com.lannenex.mati_kyc_sdk.server.response.GetCountriesResponse

internal class GetCountriesRequest(pClientId: String) :
    Request<GetCountriesResponse>(
        GetCountriesResponse::class.java
    ) {
    init {
        setMethod(Method.GET)
        setEndpoint("countries")
        // pClientId is sent as the Bearer credential; no body is built.
        putInHeaders("Authorization", "${"Bearer"} $pClientId")
    }
}
