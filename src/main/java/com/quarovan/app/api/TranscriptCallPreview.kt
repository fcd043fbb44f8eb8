/*
 * Gson model for one row of the transcripts list, with snake_case keys mapped; time, duration and
 * preview may be null.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

data class TranscriptCallPreview(
    val id: String,
    @SerializedName("phone_number") val phoneNumber: String,
    val status: String,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("duration_sec") val durationSec: Int?,
    @SerializedName("msg_count") val msgCount: Int,
    val preview: TranscriptPreviewSnippet?,
)
