/*
 * Event names used on the socket, and the minimum gap in ms between reconnects after connect
 * errors.
 */
@file:JvmName("SocketManagerKt")

package com.lannenex.mati_kyc_sdk.server

const val JOIN_ROOM = "joinRoom"
const val JOIN_ROOM_COMPLETED = "joinRoom.completed"
const val JOIN_ROOM_FAILED = "joinRoom.failed"
const val VERIFICATION_PROCESSED = "verification.input.processed"
const val RECONNECTION_ATTEMPT_DELAY_MS = 5000L
