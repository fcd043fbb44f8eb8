package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

/**
 * The body of a live call's dial request; the number goes out under phone_number.
 */
data class HumanDialRequest(
    @SerializedName("phone_number") val phoneNumber: String,
)
