/*
 * Binds a Socket.IO connection on the verification-flow namespace to an Android lifecycle. On
 * start it registers handlers, connects and then asks to join the room named by the verification
 * id. On stop it disconnects and drops every handler. Country lists and verification results
 * arrive as the first event argument and are posted to liveEvents on the main thread, while the
 * other listed events are only logged.
 */
package com.lannenex.mati_kyc_sdk.server

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import com.lannenex.mati_kyc_sdk.models.Country
import io.socket.client.Manager
import io.socket.client.Socket
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

const val JOIN_ROOM = "joinRoom"
const val JOIN_ROOM_COMPLETED = "joinRoom.completed"
const val JOIN_ROOM_FAILED = "joinRoom.failed"

const val COUNTRIES_RECEIVED = "countries.list"
const val VERIFICATION_PROCESSED = "verification.input.processed"

class SocketManager(val accessToken: String, val verificationId: String) :
        LifecycleObserver {
    val TAG = "<SocketManager>"

    private val socket: Socket =
            Manager(
                            URI("wss://api.example"),
                            Manager.Options().apply {
                                path = "/ws/socket.io"
                                secure = true
                                // The access token travels in the connection query string.
                                query = "token=$accessToken"
                                policyPort = 843
                                transports = arrayOf("websocket")
                                reconnection = true
                                reconnectionDelayMax = 30000
                            }
                    )
                    .socket("/verification-flow")

    val liveEvents = MutableLiveData<SocketEvent>()

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun connect() {
        // Each name here gets a handler that only logs its arguments.
        val events =
                listOf(
                        "connect",
                        "connect",
                        "connecting",
                        "connect_error",
                        JOIN_ROOM_COMPLETED,
                        JOIN_ROOM_FAILED,
                )

        for (event in events)
                socket.on(event) { data ->
                    Log.e(TAG, "$event: $data")
                }

        socket.on(COUNTRIES_RECEIVED) {
            it.firstOrNull()?.let { data ->
                val json = data as JSONObject
                val countriesData = json.getJSONArray("data")
                val countries = (0 until countriesData.length()).map { countriesData.getJSONObject(it) }
                    .map { Country(it.getString("code"),it.getString("name")) }.toList()

                // Socket callbacks run off the main thread, and setting LiveData.value needs the
                // main thread.
                GlobalScope.launch(Dispatchers.Main) {
                    liveEvents.value = CountriesReceivedEvent(countries)
                }
            }
        }

        socket.on(VERIFICATION_PROCESSED) {
            it.firstOrNull()?.let { data ->
                GlobalScope.launch(Dispatchers.Main) {
                    liveEvents.value = VerificationResultEvent(data as JSONObject)
                }
            }
        }

        socket.connect()
        // Join the verification room shortly after connecting
        GlobalScope.launch {
            Thread.sleep(300)
            // The reply arrives as joinRoom.completed or joinRoom.failed, which the handlers above
            // only log.
            socket.emit(JOIN_ROOM, JSONObject().apply { put("room", verificationId) })
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun disconnect() {
        socket.disconnect()
        // Removing all listeners lets the next ON_START register fresh handlers instead of
        // stacking duplicates.
        socket.off()
    }
}
