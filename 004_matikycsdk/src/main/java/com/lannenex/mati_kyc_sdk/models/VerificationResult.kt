/*
 * Holds an optional error JSON object; errorCode and details read its fields on every access,
 * giving null when there is no error.
 */
package com.lannenex.mati_kyc_sdk.models

import org.json.JSONObject

data class VerificationResult(
    val error: JSONObject?
) {
    val errorCode: String?
        get() = error?.optString("code")

    val details: JSONObject?
        get() = error?.optJSONObject("details")
}
