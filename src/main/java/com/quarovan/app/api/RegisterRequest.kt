/*
 * Registration request; phone and company_name are sent as empty strings when a caller omits them.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    val email: String,
    val otp: String,
    val phone: String = "",
    @SerializedName("company_name") val companyName: String = "",
)
