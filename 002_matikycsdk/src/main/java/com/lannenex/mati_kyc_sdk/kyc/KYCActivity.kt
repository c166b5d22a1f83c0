package com.lannenex.mati_kyc_sdk.kyc

/**
 * These are top-level constants, so Java callers reach them through KYCActivityKt.
 */
const val PRIVACY_POLICY_LINK = "https://kyc-vendor.example/privacypolicy"
const val TERMS_AND_CONDITIONS_LINK = "https://kyc-vendor.example/termsofservice"
