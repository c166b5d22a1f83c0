/*
 * Adds no members to SocketEvent; only its type distinguishes it.
 */
package com.lannenex.mati_kyc_sdk.server

class ConnectionError : SocketEvent()
