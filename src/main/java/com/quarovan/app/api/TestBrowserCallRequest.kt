/*
 * Describes an assistant configuration for a test browser call, sent as JSON with snake_case keys.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so TestBrowserCallRequest() with no arguments builds a complete
 * request body.
 */
data class TestBrowserCallRequest(
    val name: String = "test-assistant",
    @SerializedName("system_prompt") val systemPrompt: String = "",
    @SerializedName("first_message") val firstMessage: String = "Hello! Say something to test me.",
    @SerializedName("voice_config") val voiceConfig: Map<String, Any> = emptyMap(),
    @SerializedName("end_call_phrases") val endCallPhrases: List<String> = listOf("goodbye", "bye", "end call"),
    @SerializedName("max_call_duration") val maxCallDuration: Int = 300
)
