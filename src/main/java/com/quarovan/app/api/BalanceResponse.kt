/*
 * Balance read from the JSON key balance_ugx into a Long.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

data class BalanceResponse(
    @SerializedName("balance_ugx") val balanceUgx: Long,
)
