/*
 * Holds a human-dial reply, mapping snake_case JSON keys such as call_id, room_name and ws_url
 * onto camelCase properties.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

data class HumanDialResponse(
    @SerializedName("call_id")      val callId: String,
    @SerializedName("room_name")    val roomName: String,
    val token: String,
    @SerializedName("ws_url")       val wsUrl: String,
    @SerializedName("phone_number") val phoneNumber: String,
)
