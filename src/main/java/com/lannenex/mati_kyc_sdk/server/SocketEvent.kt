/*
 * Base type of every event SocketManager posts to liveEvents.
 */
package com.lannenex.mati_kyc_sdk.server

abstract class SocketEvent
