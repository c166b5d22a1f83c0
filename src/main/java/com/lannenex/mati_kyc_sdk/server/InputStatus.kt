/*
 * Pairs two input statuses with integer codes: SUCCESS 200, ERROR 0.
 */
package com.lannenex.mati_kyc_sdk.server

enum class InputStatus(val code: Int) {
    SUCCESS(200),
    ERROR(0)
}
