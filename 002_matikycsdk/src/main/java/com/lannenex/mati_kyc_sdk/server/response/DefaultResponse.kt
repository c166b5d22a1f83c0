/*
 * Routes a parsed server reply by the inherited isSuccess flag: successful bodies go to an
 * overridable hook for subclasses, failed ones have their "message" string stored as errorMessage.
 * A response code of 408 (client timeout) or -2 counts as a connection error.
 */
package com.lannenex.mati_kyc_sdk.server.response

import com.lannenex.mati_kyc_sdk.server.Response
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection

open class DefaultResponse : Response() {

    var errorMessage: String? = null
        private set

    override fun setResponseJson(pJSONObject: JSONObject) {
        if (isSuccess) {
            parseResponseJson(pJSONObject)
        } else {
            parseErrorJson(pJSONObject)
        }
    }

    /**
     * Does nothing here, so a successful reply leaves errorMessage null and sets no other field
     * unless a subclass overrides it.
     */
    protected open fun parseResponseJson(pJSONObject: JSONObject) {}

    private fun parseErrorJson(pJSONObject: JSONObject) {
        try {
            if (pJSONObject.has("message")) {
                errorMessage = pJSONObject.getString("message")
            }
        } catch (pE: JSONException) {
            pE.printStackTrace()
        }
    }

    fun isInternetConnectionError(): Boolean {
        return responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseCode == -2
    }
}
