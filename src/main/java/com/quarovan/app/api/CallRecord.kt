/*
 * Gson model of one call, covering its number, status, timing, cost and optional transcript, with
 * snake_case keys mapped by @SerializedName.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

/**
 * assistantId and campaignId are nullable, as are the line, timing, error and transcript fields;
 * costUgx is a non-null Long.
 */
data class CallRecord(
    val id: String,
    @SerializedName("assistant_id") val assistantId: String?,
    @SerializedName("campaign_id")  val campaignId: String?,
    @SerializedName("phone_number") val phoneNumber: String,
    val status: String,
    @SerializedName("goip_line")    val goipLine: String?,
    @SerializedName("started_at")   val startedAt: String?,
    @SerializedName("ended_at")     val endedAt: String?,
    @SerializedName("duration_sec") val durationSec: Int?,
    @SerializedName("cost_ugx")     val costUgx: Long,
    val error: String?,
    @SerializedName("created_at")   val createdAt: String?,
    val transcript: List<TranscriptEntry>?,
)
