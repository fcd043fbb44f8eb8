/*
 * Gson model of an assistant; @SerializedName maps each snake_case JSON key onto its camelCase
 * property.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

/**
 * id and name keep their property names as JSON keys; only createdAt may be null.
 */
data class Assistant(
    val id: String,
    val name: String,
    @SerializedName("system_prompt")   val systemPrompt: String,
    @SerializedName("first_message")   val firstMessage: String,
    @SerializedName("voice_config")    val voiceConfig: VoiceConfig,
    @SerializedName("max_call_duration") val maxCallDuration: Int,
    @SerializedName("end_call_phrases")  val endCallPhrases: List<String>,
    @SerializedName("created_at")  val createdAt: String?,
)
