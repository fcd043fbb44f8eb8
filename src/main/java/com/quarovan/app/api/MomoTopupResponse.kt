/*
 * Top-up reply with a status and reference; message is nullable, so it may be absent.
 */
package com.quarovan.app.api

data class MomoTopupResponse(
    val status: String,
    val reference: String,
    val message: String? = null,
)
