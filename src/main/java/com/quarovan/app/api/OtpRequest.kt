/*
 * OTP request body; purpose and brand use their fixed defaults unless a caller overrides them.
 */
package com.quarovan.app.api

data class OtpRequest(
    val email: String,
    val purpose: String = "login",
    val brand: String = "ugatalk",
)
