/*
 * Reads the verification id, the identity id and, from the inputs array, the text of the input
 * whose id is voice-video, from a successful creation reply.
 */
package com.lannenex.mati_kyc_sdk.server.response

import org.json.JSONObject

class CreateVerificationResponse : DefaultResponse() {

    lateinit var id: String
        private set

    lateinit var identityId: String
        private set

    var voiceDataText: String? = null
        private set

    override fun parseResponseJson(pJSONObject: JSONObject) {
        try {
            id = pJSONObject.getString("id")
            identityId = pJSONObject.getString("identity")
            val arrayOfInputs = pJSONObject.getJSONArray("inputs")
            for (i in 0 until arrayOfInputs.length()) {
                val jsonInput = arrayOfInputs.getJSONObject(i)
                if (jsonInput["id"].toString() == "voice-video")
                {
                    // If several inputs match, the last one's text is kept.
                    voiceDataText = (jsonInput["data"] as JSONObject)["text"] as String
                }
            }
        } catch (pE: Exception) {
            // A missing field or a wrong type stops parsing; fields read so far stay set, and an
            // unset id or identityId throws when read.
            pE.printStackTrace()
        }
    }

}
