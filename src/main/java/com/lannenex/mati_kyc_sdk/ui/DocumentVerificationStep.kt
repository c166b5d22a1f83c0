/*
 * A verification step holding accepted document types, compared by value including list order.
 */
package com.lannenex.mati_kyc_sdk.ui

import com.lannenex.mati_kyc_sdk.models.DocumentType

data class DocumentVerificationStep(
    val acceptableDocuments: List<DocumentType>
) : VerificationStep()
