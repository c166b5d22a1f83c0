/*
 * Turns a room-join reply into a list of inputs, read from data.inputs; each entry keeps its id
 * and group, and its status becomes SUCCESS or ERROR.
 */
package com.lannenex.mati_kyc_sdk.server

import org.json.JSONObject

data class RoomJoined(val data: JSONObject): SocketEvent() {

    /**
     * A missing data object or inputs array gives an empty list.
     */
    val inputs: List<Input> = data.optJSONObject("data")
        ?.optJSONArray("inputs")
        ?.let { inputs ->
            (0 until inputs.length()).map { idx ->
                val input = inputs.getJSONObject(idx)

                Input(
                    id = input.getString("id"),
                    status = when (input.optInt("status")) {
                        // Only 200 is success; a missing status reads as 0, so it becomes ERROR.
                        200 -> InputStatus.SUCCESS
                        else -> InputStatus.ERROR
                    },
                    group = input.optInt("group")
                )
            }
        }?.toList().orEmpty()
}
