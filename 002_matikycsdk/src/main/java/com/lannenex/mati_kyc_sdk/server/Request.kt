/*
 * Base class for typed requests that returns a response of type T. Subclasses fill in the
 * endpoint, method, parameters, multipart parts and headers through protected setters. Callers
 * then read the body from paramsString, along with headers and multipartParams. They pass the
 * status code and JSON to createResponse, which builds T by reflection. The chosen content type
 * decides how the body is encoded: form-urlencoded gives key=value pairs, and anything else,
 * including no content type set, gives JSON. The method defaults to POST.
 */
package com.lannenex.mati_kyc_sdk.server

import android.text.TextUtils
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

abstract class Request<T : Response>(pClazz: Class<T>) {
    enum class Method(val value: Int, val givenName: String) {
        GET(0, "GET"),
        POST(1, "POST"),
        PUT(2, "PUT"),
        DELETE(3, "DELETE"),
        PATCH(4, "PATCH");
    }

    private val mClazz: Class<T>
    var endpoint: String? = null
        protected set
    private var mMethod = Method.POST
    private val mParams: MutableMap<String?, Any?> = HashMap()
    private val mHeaders: MutableMap<String, String> = HashMap()
    private val mMultipartParams: MutableMap<String, DataPart> = HashMap()
    private var mContentType: ContentType? = null

    init {
        mClazz = pClazz
        // Set at construction, so every request carries this header; putInHeaders with the same
        // key replaces it.
        mHeaders["X-Mati-App"] = String.format("platform=android; version=%s", "3.0.3")
    }

    protected fun setMethod(pMethod: Method) {
        mMethod = pMethod
    }

    val methodName: String
        get() = mMethod.name

    protected fun put(pKey: String?, pValue: Any?) {
        mParams[pKey] = pValue
    }

    protected fun putAll(pParams: Map<String?, Any?>?) {
        mParams.putAll(pParams!!)
    }

    protected fun putMultipartParam(pKey: String, pValue: DataPart) {
        mMultipartParams[pKey] = pValue
    }

    protected fun putInHeaders(pKey: String, pValue: String) {
        mHeaders[pKey] = pValue
    }

    private fun toJsonString(): String {
        return JSONObject(mParams).toString()
    }

    private fun toUrlEncodedString(): String {
        val result = StringBuilder()
        for ((key, value) in mParams) {
            // The separator goes in only once the builder holds text. For example, {a=1, b="x y"}
            // becomes "a=1&b=x+y". Pair order follows HashMap iteration, and a null value is
            // written as "null".
            if (!TextUtils.isEmpty(result)) result.append("&")
            try {
                result.append(URLEncoder.encode(key, "UTF-8"))
                result.append("=")
                result.append(URLEncoder.encode(value.toString(), "UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
        return result.toString()
    }

    val paramsString: String
        get() = if (mContentType === ContentType.APPLICATION_X_WWW_FORM_URLENCODED) {
            toUrlEncodedString()
        } else toJsonString()

    val params: Map<String?, Any?>
        get() = mParams
    val multipartParams: Map<String, DataPart>
        get() = mMultipartParams
    val headers: Map<String, String>
        get() = mHeaders

    /**
     * Updates the header and the body-encoding choice together, so the declared type matches what
     * paramsString produces.
     */
    fun setContentType(contentType: ContentType) {
        mHeaders["Content-Type"] = contentType.value
        mContentType = contentType
    }

    fun createResponse(pStatusCode: Int, pJSONObject: JSONObject?): T? {
        var response: T? = null
        try {
            // Needs a public no-arg constructor on T. If a later step throws, the instance already
            // built is still returned with only the earlier steps applied. Null comes back only
            // when instantiation itself fails.
            response = mClazz.newInstance()
            response.responseCode = pStatusCode
            response.setResponseJson(pJSONObject!!)
            return response
        } catch (pE: Exception) {
            pE.printStackTrace()
        }
        return response
    }

    enum class ContentType(val value: String) {
        APPLICATION_JSON("application/json"),
        APPLICATION_X_WWW_FORM_URLENCODED("application/x-www-form-urlencoded");

    }
}
