/*
 * Declares the argument key ARG_LIVENESS, visible only inside this file.
 */
package com.lannenex.mati_kyc_sdk.kyc.voiceliveness

private const val ARG_LIVENESS = "ARG_LIVENESS"
