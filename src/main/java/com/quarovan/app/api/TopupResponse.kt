/*
 * Reply to a top-up request: a message and an optional link that may be null.
 */
package com.quarovan.app.api

data class TopupResponse(
    val message: String,
    val link: String?
)
