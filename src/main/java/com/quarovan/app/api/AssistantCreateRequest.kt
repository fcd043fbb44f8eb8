/*
 * Request body for creating an assistant, using the same snake_case JSON keys as Assistant so Gson
 * writes matching fields.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

/**
 * Only name must be given; the other fields default, such as maxCallDuration 600 and three
 * end-call phrases.
 */
data class AssistantCreateRequest(
    val name: String,
    @SerializedName("system_prompt")     val systemPrompt: String = "",
    @SerializedName("first_message")     val firstMessage: String = "",
    @SerializedName("voice_config")      val voiceConfig: VoiceConfig = VoiceConfig(),
    @SerializedName("max_call_duration") val maxCallDuration: Int = 600,
    @SerializedName("end_call_phrases")  val endCallPhrases: List<String> = listOf("goodbye", "bye", "end call"),
)
