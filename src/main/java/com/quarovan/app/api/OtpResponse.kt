package com.quarovan.app.api

/**
 * The answer to send-otp. Callers only check that the request succeeded; the code itself goes to
 * the e-mail address.
 */
data class OtpResponse(
    val message: String? = null,
)
