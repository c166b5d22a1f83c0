/*
 * Sets isResult once a successful body reaches the parse hook, without reading the body.
 */
package com.lannenex.mati_kyc_sdk.server.response

import org.json.JSONObject

class UploadResponse : DefaultResponse() {

    var errorCode = ""
        private set
    var isResult = false
        private set

    override fun parseResponseJson(pJSONObject: JSONObject) {
        isResult = true
    }

}
