/*
 * A verification step holding one Biometric value, compared by value.
 */
package com.lannenex.mati_kyc_sdk.ui

data class BiometricVerificationStep(
    val biometricType: Biometric
) : VerificationStep()
