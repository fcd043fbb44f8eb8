/*
 * Reply to a test browser call request, giving token, wsUrl and roomName read from snake_case JSON
 * keys.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

data class TestBrowserCallResponse(
    val token: String,
    @SerializedName("ws_url") val wsUrl: String,
    @SerializedName("room_name") val roomName: String
)
