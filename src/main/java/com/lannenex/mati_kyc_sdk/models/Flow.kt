/*
 * Holds one verification flow's settings: id, name, brand color and whether it counts as dark,
 * language, logo URL, pinned and supported country codes, ordered document groups and a biometric
 * mode. fromJson builds a Flow from a JSON object and toJson writes it back. Most setters are
 * private, so values come from parsing, while flowId and language stay writable. KYCActivity reads
 * verificationSteps, supportedCountries, logoUrl, language and the has checks to build its step
 * list and choose screens.
 */
package com.lannenex.mati_kyc_sdk.models

import android.graphics.Color
import android.support.annotation.ColorInt
import com.lannenex.mati_kyc_sdk.utils.Util
import java.util.ArrayList
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Private constructor: instances come only from fromJson or default.
 */
class Flow private constructor() {

    var name: String? = null
        private set
    var flowId: String? = null
    /**
     * Starts as the device locale's language and is replaced by style.language when present.
     */
    var language: String = Locale.getDefault().language

    /**
     * Stays 0 when the JSON has no style color or when the color string fails to parse.
     */
    @ColorInt
    var color: Int = 0
        private set

    var supportedCountries: List<String> = listOf()
        private set
    /**
     * fromJson compares a single biometrics string against three different values, so at most one
     * of these flags is set.
     */
    private var livenessVerification: Boolean = false
    private var voiceLivenessVerification: Boolean = false
    private var selfieVerification: Boolean = false
    /**
     * Each inner list is one group of alternative documents, of which the user supplies one.
     * Example: [["passport","national-id"],["proof-of-residency"]] gives two groups, which become
     * two document steps in the activity.
     */
    val verificationSteps: MutableList<List<DocumentType>> = mutableListOf()
    var isDarkBackgroundColor: Boolean = true
        private set
    var pinnedCountries: Array<String>? = null
        private set
    var logoUrl: String? = null
        private set

    /**
     * True when at least one group with a known document type was parsed.
     */
    fun hasDocVerification(): Boolean = verificationSteps.size > 0

    fun hasLivenessVerification(): Boolean = livenessVerification

    /**
     * Uses the non-short-circuit or, so all three checks run. The result is the same as with ||.
     */
    fun hasBiometricVerification(): Boolean =
        hasLivenessVerification() or hasSelfieVerification() or hasVoiceLivenessVerification()

    fun hasVoiceLivenessVerification(): Boolean = voiceLivenessVerification

    fun hasSelfieVerification(): Boolean = selfieVerification

    companion object {

        /**
         * Any key that is missing leaves its default. A key holding the wrong JSON type raises a
         * JSONException, which is printed and rethrown with the whole input text in the message.
         */
        @JvmStatic
        fun fromJson(jsonObject: JSONObject): Flow {
            try {
                val flow = Flow()
                if (jsonObject.has("id")) {
                    flow.flowId = jsonObject.getString("id")
                }
                if (jsonObject.has("name")) {
                    flow.name = jsonObject.getString("name")
                }
                if (jsonObject.has("style")) {
                    val style = jsonObject.getJSONObject("style")
                    if (style.has("color")) {
                        val color = style.getString("color")
                        var colorStr = color
                        // Named presets map to fixed hex strings and are always treated as dark.
                        // Any other string is passed unchanged to Util.isColorDark and then to
                        // Color.parseColor.
                        when (color) {
                            "orange" -> {
                                colorStr = "#F2994A"
                                flow.isDarkBackgroundColor = true
                            }
                            "yellow" -> {
                                colorStr = "#FFBD00"
                                flow.isDarkBackgroundColor = true
                            }
                            "red" -> {
                                colorStr = "#EB5757"
                                flow.isDarkBackgroundColor = true
                            }
                            "blue" -> {
                                colorStr = "#2196F3"
                                flow.isDarkBackgroundColor = true
                            }
                            "pink" -> {
                                colorStr = "#FF527E"
                                flow.isDarkBackgroundColor = true
                            }
                            "green" -> {
                                colorStr = "#00B257"
                                flow.isDarkBackgroundColor = true
                            }
                            else -> flow.isDarkBackgroundColor = Util.isColorDark(colorStr)
                        }
                        try {
                            // Color.parseColor accepts #RRGGBB or #AARRGGBB and throws
                            // IllegalArgumentException for anything else. That exception is caught
                            // here, so color stays 0.
                            flow.color = Color.parseColor(colorStr)
                        } catch (pE: IllegalArgumentException) {
                            pE.printStackTrace()
                        }

                    }
                    if (style.has("language")) {
                        flow.language = style.getString("language")
                    }
                }
                if (jsonObject.has("logoUrl")) {
                    val logoUrl = jsonObject.getString("logoUrl")
                    // org.json returns the text "null" for a JSON null, so that text is treated as
                    // no logo.
                    flow.logoUrl = if ("null" == logoUrl) null else logoUrl
                }
                if (jsonObject.has("pinnedCountries")) {
                    val jsonArray = jsonObject.getJSONArray("pinnedCountries")
                    val length = jsonArray.length()
                    // Each element is converted with toString, so numbers become text instead of
                    // causing a failure.
                    flow.pinnedCountries = Array(length) { i -> jsonArray[i].toString() }
                }
                if (jsonObject.has("supportedCountries")) {
                    val supportedCountriesArray = jsonObject.getJSONArray("supportedCountries")
                    val length = supportedCountriesArray.length()
                    val countries: MutableList<String> = ArrayList(length)
                    for (i in 0 until length) {
                        countries.add(supportedCountriesArray.getString(i))
                    }
                    flow.supportedCountries = countries
                }
                if (jsonObject.has("verificationSteps")) {
                    val verificationStepsArray = jsonObject.getJSONArray("verificationSteps")
                    val stepsLength = verificationStepsArray.length()
                    // Ids unknown to DocumentType are dropped. Example:
                    // [["passport","foo"],["foo"]] yields one group, [PASSPORT].
                    for (i in 0 until stepsLength) {
                        val verificationStep = verificationStepsArray.getJSONArray(i)
                        val docs: MutableList<DocumentType> = ArrayList()
                        val pagesLength = verificationStep.length()
                        for (j in 0 until pagesLength) {
                            val id = verificationStep.getString(j)
                            val type = DocumentType.fromId(id)
                            if (type != null) {
                                docs.add(type)
                            }
                        }
                        // steps without known document types are skipped
                        if (docs.isNotEmpty()) {
                            flow.verificationSteps.add(docs)
                        }
                    }
                }
                if (jsonObject.has("verificationPatterns")) {
                    val verificationPatterns = jsonObject.getJSONObject("verificationPatterns")
                    if (verificationPatterns.has("biometrics")) {
                        val biometrics = verificationPatterns.getString("biometrics")
                        // Any other biometrics value leaves all three flags false, which gives a
                        // flow without biometric steps.
                        if ("liveness" == biometrics) {
                            flow.livenessVerification = true
                        }
                        if ("selfie" == biometrics) {
                            flow.selfieVerification = true
                        }
                        if ("voice+liveness" == biometrics) {
                            flow.voiceLivenessVerification = true
                        }
                    }
                }
                return flow
            } catch (e: JSONException) {
                e.printStackTrace()
                // Only the message is kept on the new exception, so the original stack trace
                // appears only through printStackTrace.
                throw JSONException("Can't parse JSON $jsonObject")
            }

        }

        /**
         * Declared as an extension inside the companion, so callers need the companion in scope,
         * through an import or with(Flow).
         */
        fun Flow.toJson(): String {
            val flow = this
            val obj = JSONObject()
            obj.put("id", flow.flowId)
            obj.put("name", flow.name)
            obj.put("logoUrl", flow.logoUrl)
            val style = JSONObject()
            // %x prints the whole signed int as unsigned hex. An opaque color such as
            // parseColor("#2196F3") writes "#ff2196f3", which parseColor reads back as the same
            // ARGB value, and color 0 writes "#000000".
            style.put("color", "#" + String.format("%06x", flow.color))
            style.put("language", flow.language)
            obj.put("style", style)
            val pinned = JSONArray()
            if (flow.pinnedCountries != null) {
                for (s in flow.pinnedCountries!!) {
                    pinned.put(s)
                }
            }

            obj.put("pinnedCountries", pinned)
            val supported = JSONArray()
            for (s in flow.supportedCountries) {
                supported.put(s)
            }
            obj.put("supportedCountries", supported)
            val steps = JSONArray()
            for (step in flow.verificationSteps) {
                val stepArray = JSONArray()
                for (documentType in step) {
                    stepArray.put(documentType.id)
                }
                steps.put(stepArray)
            }
            obj.put("verificationSteps", steps)
            val patterns = JSONObject()
            // Written in the same precedence as KYCActivity's step list: liveness first, then
            // selfie, then voice liveness.
            if (flow.livenessVerification) {
                patterns.put("biometrics", "liveness")
            } else if (flow.selfieVerification) {
                patterns.put("biometrics", "selfie")
            } else if (flow.voiceLivenessVerification) {
                patterns.put("biometrics", "voice+liveness")
            }

            // With no biometric flag set, an empty object is written, so parsing it again sets no
            // flag.
            obj.put("verificationPatterns", patterns)

            return obj.toString()
        }

        /**
         * Each read creates a new, empty Flow with no document groups and no biometric mode.
         */
        @JvmStatic
        val default: Flow
            get() = Flow()
    }
}
