/*
 * Holds an HTTP status, treats 2xx or 304 as success, and lets subclasses read JSON.
 */
package com.lannenex.mati_kyc_sdk.server

import org.json.JSONObject

open class Response {

    var responseCode: Int = 0

    val isSuccess: Boolean
        get() = responseCode in 200..299 || responseCode == 304

    open fun setResponseJson(pJSONObject: JSONObject) {}

}
