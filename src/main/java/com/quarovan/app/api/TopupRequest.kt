/*
 * Top-up request body; the amount is a whole number of UGX, stored as a Long.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

data class TopupRequest(
    @SerializedName("amount_ugx") val amountUgx: Long,
    val method: String,
    @SerializedName("phone_or_card") val phoneOrCard: String
)
