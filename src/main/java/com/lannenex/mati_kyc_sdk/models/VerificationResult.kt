/*
 * Holds one input's verification outcome, parsed from JSON by the secondary constructor.
 */
package com.lannenex.mati_kyc_sdk.models

import org.json.JSONObject

data class VerificationResult(
    val inputId: String,
    val groupIdx: Int = 0,
    val errorCode: String? = null,
    val details: JSONObject? = null
) {

    /**
     * Missing data or inputId throws JSONException; a missing group gives 0, and a missing error
     * leaves errorCode and details null.
     */
    constructor(data: JSONObject) : this(
        inputId = data.getJSONObject("data").getString("inputId"),
        groupIdx = data.getJSONObject("data").optInt("group", 0),
        errorCode = data.optJSONObject("error")?.optString("code"),
        details = data.optJSONObject("error")?.optJSONObject("details")
    )

}
