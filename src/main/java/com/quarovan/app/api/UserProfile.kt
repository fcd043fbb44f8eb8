/*
 * Account returned by getMe; snake_case keys are mapped, and balanceUgx holds a whole-number Long
 * amount.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

data class UserProfile(
    val id: String,
    val email: String,
    val phone: String?,
    @SerializedName("company_name") val companyName: String?,
    val role: String,
    @SerializedName("balance_ugx") val balanceUgx: Long,
    @SerializedName("is_active") val isActive: Boolean,
)
