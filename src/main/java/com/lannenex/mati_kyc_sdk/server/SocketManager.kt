/*
 * Keeps a socket.io connection to the verification-flow namespace, with the access token sent in
 * the query, and follows a host lifecycle: it connects on create and disconnects on destroy.
 * Room-join replies, connect errors and processed verification inputs become SocketEvent objects
 * posted on the main thread to liveEvents, and after connecting it asks to join the room named by
 * the verification id.
 */
package com.lannenex.mati_kyc_sdk.server

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import io.socket.client.Manager
import io.socket.client.Socket
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class SocketManager(
    val accessToken: String,
    val verificationId: String
): LifecycleObserver {

    private val TAG = "<SocketManager>"
    private val socket: Socket

    val liveEvents = MutableLiveData<SocketEvent>()
    /**
     * Wall-clock ms of the last reconnect caused by a connect error; starting at 0 lets the first
     * error reconnect.
     */
    var lastReconnnectionAttempt: Long = 0

    init {
        val manager = Manager(URI("wss://api.verification.example"), Manager.Options().apply {
            path = "/ws/socket.io"
            secure = true
            query = "token=$accessToken"
            policyPort = 843
            transports = arrayOf("websocket")

            reconnection = true
            reconnectionDelayMax = 30
        })

        socket = manager.socket("/verification-flow")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun connect() {
        listOf(
            Socket.EVENT_CONNECT,
            Socket.EVENT_CONNECT, "connecting",
            Manager.EVENT_CONNECT_ERROR,
            JOIN_ROOM_COMPLETED,
            JOIN_ROOM_FAILED
        ).forEach {
            // Logs each listed event and its raw arguments, for tracing only.
            socket.on(it) { data -> Log.e(TAG, "$it: $data") }
        }

        socket.on(JOIN_ROOM_COMPLETED) { args ->
            GlobalScope.launch(Dispatchers.Main) {
                if (args.isNullOrEmpty())
                    return@launch

                // The first argument must be a JSONObject, or the cast throws.
                liveEvents.value = RoomJoined(args[0] as JSONObject)
            }
        }
        socket.on(Manager.EVENT_CONNECT_ERROR) {
            GlobalScope.launch(Dispatchers.Main) {
                val currentMs = System.currentTimeMillis()

                // Reconnect at most once per RECONNECTION_ATTEMPT_DELAY_MS
                if (lastReconnnectionAttempt + RECONNECTION_ATTEMPT_DELAY_MS < currentMs) {
                    lastReconnnectionAttempt = currentMs

                    // off() in disconnect() clears every listener, and connect() registers them
                    // again, reconnects and emits joinRoom again.
                    disconnect()
                    connect()
                }

                // Posted on every error; after a reconnect at 10000 ms, an error at 14000 only
                // posts, while one at 15001 also reconnects.
                liveEvents.value = ConnectionError()
            }
        }

        socket.on(VERIFICATION_PROCESSED) { args ->
            args.firstOrNull()?.let { dataRaw ->
                GlobalScope.launch(Dispatchers.Main) {
                    liveEvents.value = VerificationResultEvent(data = dataRaw as JSONObject)
                }
            }
        }

        socket.connect()

        // Give the socket a moment to connect before joining the verification room
        GlobalScope.launch {
            // This runs on the default dispatcher, so the wait does not block the caller.
            Thread.sleep(300)

            socket.emit(JOIN_ROOM, JSONObject().apply {
                put("room", verificationId)
            })
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun disconnect() {
        socket.disconnect()
        socket.off()
    }
}
