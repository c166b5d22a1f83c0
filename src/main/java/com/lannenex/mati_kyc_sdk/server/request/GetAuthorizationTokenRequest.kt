/*
 * Builds a form-encoded POST to the oauth endpoint that exchanges a client id for an authorization
 * token. The client id goes both into a Basic auth header and into the form as application_key.
 */
package com.lannenex.mati_kyc_sdk.server.request

import android.util.Base64

import com.lannenex.mati_kyc_sdk.server.Request
import com.lannenex.mati_kyc_sdk.server.response.GetAuthorizationTokenResponse

internal class GetAuthorizationTokenRequest(pClientId: String) :
    Request<GetAuthorizationTokenResponse>(
        GetAuthorizationTokenResponse::class.java
    ) {
    init {
        setMethod(Method.POST)
        endpoint = "oauth"
        setContentType(Request.ContentType.APPLICATION_X_WWW_FORM_URLENCODED)

        // Basic auth: client id as user name with an empty password
        val credentials = String.format("%s:", pClientId).toByteArray()
        // NO_WRAP keeps the encoded value on one line with no line breaks, since an HTTP header
        // value cannot contain them.
        val encodedCredentials = Base64.encodeToString(credentials, Base64.NO_WRAP)
        putInHeaders("Authorization", "Basic $encodedCredentials")

        // These fields set the application_key grant type and ask for the verification_flow scope.
        put("grant_type", "application_key")
        put("application_key", pClientId)
        put("scope", "verification_flow")
    }
}
