/*
 * Builds a GET to the countries endpoint whose response type is chosen by the caller through the
 * class passed in.
 */
package com.lannenex.mati_kyc_sdk.server.request

import com.lannenex.mati_kyc_sdk.server.Request
import com.lannenex.mati_kyc_sdk.server.Response

class GetCountriesRequest<T : Response>(pClientId: String, pClazz: Class<T>) :
    Request<T>(
        pClazz
    ) {
    init {
        setMethod(Method.GET)
        setEndpoint("countries")
        putInHeaders("Authorization", "Bearer $pClientId")
    }
}
