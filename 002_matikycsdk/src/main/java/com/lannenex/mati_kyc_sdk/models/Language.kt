/*
 * Lists the languages a user can pick, each pairing a lowercase two-letter id with a title string
 * resource and a flag drawable, and turns an id string back into its entry.
 */
package com.lannenex.mati_kyc_sdk.models

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.lannenex.mati_kyc_sdk.R
import kotlin.jvm.JvmStatic

enum class Language(
    val id: String,
    @get:StringRes val titleRes: Int,
    @get:DrawableRes val imageRes: Int
) {

    GERMAN("de", R.string.title_german, R.drawable.ic_flag_germany),
    ENGLISH("en", R.string.title_english, R.drawable.ic_flag_england),
    SPANISH("es", R.string.title_spanish, R.drawable.ic_flag_spain),
    FRENCH("fr", R.string.title_french, R.drawable.ic_flag_france),
    ITALIAN("it", R.string.title_italian, R.drawable.ic_flag_italy),
    PORTUGUESE("pt", R.string.title_portuguese, R.drawable.ic_flag_portugal),
    RUSSIAN("ru", R.string.title_russian, R.drawable.ic_flag_russia),
    TURKISH("tr", R.string.title_turkish, R.drawable.ic_flag_turkey),
    POLISH("pl", R.string.title_polish, R.drawable.ic_flag_poland),
    THAI("th", R.string.title_thai, R.drawable.ic_flag_thailand);

    companion object {

        /**
         * Lets Java call Language.fromId without going through Companion.
         */
        @JvmStatic
        fun fromId(pId: String?): Language? {
            // Matching is exact and case-sensitive: "de" gives GERMAN, while "DE", null or an
            // unlisted id gives null.
            return values().find { it.id == pId }
        }

    }

}
