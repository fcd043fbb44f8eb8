/*
 * Holds the user and assistant text carried in TranscriptCallPreview.preview.
 */
package com.quarovan.app.api

data class TranscriptPreviewSnippet(
    val user: String,
    val assistant: String,
)
