/*
 * One transcript line: a role, its text and an optional timestamp.
 */
package com.quarovan.app.api

data class TranscriptEntry(
    val role: String,
    val text: String,
    val timestamp: String?,
)
