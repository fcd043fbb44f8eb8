/*
 * Body for verifyOtp, serialised with the keys email and otp.
 */
package com.quarovan.app.api

data class VerifyOtpRequest(
    val email: String,
    val otp: String,
)
