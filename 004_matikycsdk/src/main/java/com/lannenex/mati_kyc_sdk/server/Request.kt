/*
 * Base for typed server requests: subclasses set the method, endpoint, body params, multipart
 * parts and headers, and callers then read them back to send the call. The body is serialized
 * again on each read of paramsString: as form-encoded text once setContentType has chosen that
 * type, otherwise as JSON. After the reply arrives, createResponse builds an instance of the given
 * Response class by reflection and fills it with the status code and JSON.
 */
package com.lannenex.mati_kyc_sdk.server

import android.text.TextUtils
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import org.json.JSONObject

abstract class Request<T: Response>(pClazz: Class<T>) {

    companion object {
        private const val API_VERSION = "3.0.1"
    }

    private val mClazz: Class<T> = pClazz
    private var mMethod: Method = Method.POST
    private val mParams = HashMap<String?, Any?>()
    private val mHeaders = HashMap<String, String>()
    private val mMultipartParams = HashMap<String, DataPart>()
    var endpoint: String? = null
        protected set
    private var mContentType: ContentType? = null

    init {
        // Every request starts with this platform and API-version header; setContentType and
        // putInHeaders add to this map or overwrite entries in it.
        mHeaders["X-Mati-App"] = String.format("platform=android; version=%s", API_VERSION)
    }

    protected fun setMethod(pMethod: Method) {
        mMethod = pMethod
    }

    val methodName: String
        get() = mMethod.name

    protected fun put(pKey: String?, pValue: Any?) {
        mParams[pKey] = pValue
    }

    protected fun putAll(pParams: Map<String, Any?>?) {
        // A null map throws NullPointerException here rather than being ignored.
        mParams.putAll(pParams!!)
    }

    protected fun putMultipartParam(pKey: String, pValue: DataPart) {
        mMultipartParams[pKey] = pValue
    }

    protected fun putInHeaders(pKey: String, pValue: String) {
        mHeaders[pKey] = pValue
    }

    val paramsString: String
        get() = if (mContentType == ContentType.APPLICATION_X_WWW_FORM_URLENCODED) urlEncodedString else jsonString

    private val jsonString: String
        get() = JSONObject(mParams).toString()

    private val urlEncodedString: String
        get() {
            val result = StringBuilder()
            for ((key, value) in mParams) {
                // A separator goes before every pair except the first, so two params become
                // a=1&b=2.
                if (!TextUtils.isEmpty(result)) {
                    result.append("&")
                }
                try {
                    result.append(URLEncoder.encode(key, "UTF-8"))
                    result.append("=")
                    // A null value is encoded as the text null.
                    result.append(URLEncoder.encode(value.toString(), "UTF-8"))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
            return result.toString()
        }

    val params: Map<String?, Any?>
        get() = mParams

    val multipartParams: Map<String, DataPart>
        get() = mMultipartParams

    fun getHeaders(): Map<String, String> {
        return mHeaders
    }

    fun setContentType(contentType: ContentType) {
        mHeaders["Content-Type"] = contentType.value
        // Stored so that paramsString can pick the encoding; until this is called, the header map
        // has no Content-Type and the body is JSON.
        mContentType = contentType
    }

    fun createResponse(pStatusCode: Int, pJSONObject: JSONObject?): T? {
        var response: T? = null
        try {
            // This needs a public no-argument constructor; any failure, including a null JSON, is
            // printed and returns either null or a response with only its code set.
            response = mClazz.newInstance()
            response!!.responseCode = pStatusCode
            response.setResponseJson(pJSONObject!!)
        } catch (pE: Exception) {
            pE.printStackTrace()
        }
        return response
    }

    enum class Method(val value: Int, val givenName: String) {
        GET(0, "GET"),
        POST(1, "POST"),
        PUT(2, "PUT"),
        DELETE(3, "DELETE"),
        PATCH(4, "PATCH");
    }

    enum class ContentType(val value: String) {
        APPLICATION_JSON("application/json"),
        APPLICATION_X_WWW_FORM_URLENCODED("application/x-www-form-urlencoded");
    }

}
