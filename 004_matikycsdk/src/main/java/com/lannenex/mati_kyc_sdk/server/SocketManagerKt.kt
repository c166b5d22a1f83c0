@file:JvmName("SocketManagerKt")

package com.lannenex.mati_kyc_sdk.server

/**
 * These names must match the server's event names exactly.
 */
const val JOIN_ROOM = "joinRoom"
const val JOIN_ROOM_COMPLETED = "joinRoom.completed"
const val JOIN_ROOM_FAILED = "joinRoom.failed"

const val COUNTRIES_RECEIVED = "countries.list"
const val VERIFICATION_PROCESSED = "verification.input.processed"
