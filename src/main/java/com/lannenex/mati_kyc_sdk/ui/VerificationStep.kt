/*
 * A common supertype with no members, extended by the biometric and document step classes.
 */
package com.lannenex.mati_kyc_sdk.ui

abstract class VerificationStep
