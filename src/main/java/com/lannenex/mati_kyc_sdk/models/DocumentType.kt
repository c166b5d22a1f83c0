/*
 * Lists the document kinds a flow can ask for. Each kind carries the id used in flow JSON, a title
 * string and icon resource, and whether both sides must be captured. Only driving license and
 * national ID need front and back.
 */
package com.lannenex.mati_kyc_sdk.models

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import com.lannenex.mati_kyc_sdk.R
import kotlin.jvm.JvmStatic

enum class DocumentType(
    val id: String,
    @get:StringRes val titleRes: Int,
    @get:DrawableRes val imageRes: Int,
    private val bothSides: Boolean
) {
    DRIVING_LICENSE(
        "driving-license",
        R.string.label_drivers_license,
        R.drawable.ic_driving_license_oval,
        true
    ),
    NATIONAL_ID(
        "national-id",
        R.string.label_national_id,
        R.drawable.ic_national_id_oval,
        true
    ),
    PASSPORT(
        "passport",
        R.string.label_passport,
        R.drawable.ic_passport_oval,
        false
    ),
    PROOF_OF_RESIDENCY(
        "proof-of-residency",
        R.string.label_proof_of_address,
        R.drawable.ic_proof_of_address_oval,
        false
    );

    fun bothSidesNeeded(): Boolean = bothSides

    companion object {
        @JvmStatic
        fun fromId(pId: String?): DocumentType? {
            // Returns null for a null or unknown id. Flow.fromJson relies on this to drop document
            // ids it does not recognise.
            return values().firstOrNull { it.id == pId }
        }
    }

}
