/*
 * Holds an input id, an optional status, and a group defaulting to zero.
 */
package com.lannenex.mati_kyc_sdk.server

data class Input(
    val id: String,
    val status: InputStatus?,
    val group: Int = 0
)
