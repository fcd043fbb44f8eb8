/*
 * Status reply for a reference; the amount_ugx key is read into a Long.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

data class MomoStatusResponse(
    val reference: String,
    val status: String,
    @SerializedName("amount_ugx") val amountUgx: Long,
)
