/*
 * Top-up request body; amountUgx is sent under the JSON key amount_ugx.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

data class MomoTopupRequest(
    @SerializedName("amount_ugx") val amountUgx: Long,
    val phone: String,
)
