/*
 * Request body for placing one call; Gson maps the fields to snake_case keys, and forceGoip
 * defaults to null.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

data class SingleCallRequest(
    @SerializedName("phone_number") val phoneNumber: String,
    @SerializedName("assistant_id") val assistantId: String,
    @SerializedName("force_goip") val forceGoip: String? = null
)
