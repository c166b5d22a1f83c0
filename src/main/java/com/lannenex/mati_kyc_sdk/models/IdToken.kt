/*
 * Holds the id, flow and tags decoded from a JWT string by a String extension that returns null
 * rather than throwing.
 */
package com.lannenex.mati_kyc_sdk.models

import com.auth0.android.jwt.JWT
import org.json.JSONObject

data class IdToken(
    val id: String,
    val flow: Flow,
    val tags: List<String>
) {

    companion object {

        fun String.fromBase64(): IdToken? {
            return try {
                val jwt = JWT(this)
                val id = jwt.getClaim("_id").asString()
                val flowObject = jwt.getClaim("flow").asObject(Map::class.java)
                val flow = if (flowObject != null) Flow.fromJson(JSONObject(flowObject)) else null
                val tags = jwt.getClaim("tags").asList(String::class.java)
                // Only id and flow decide success; tags pass through unchecked.
                if (id != null && flow != null) return IdToken(id, flow, tags)
                null
            } catch (e: Exception) {
                null
            }
        }

    }

}
