/*
 * One transaction entry read from JSON, with amounts as whole UGX in Longs; description and
 * createdAt may be null, and createdAt stays a raw string.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

data class TransactionRecord(
    val id: String,
    val type: String,
    @SerializedName("amount_ugx") val amountUgx: Long,
    @SerializedName("balance_after") val balanceAfter: Long,
    val description: String?,
    @SerializedName("created_at") val createdAt: String?
)
