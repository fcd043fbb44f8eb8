package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

/**
 * The voice-agent configuration: speech-to-text, language model and text-to-speech settings.
 */
data class VoiceConfig(
    @SerializedName("stt_provider") val sttProvider: String = "openai",
    @SerializedName("llm_provider") val llmProvider: String = "openai",
    @SerializedName("llm_model") val llmModel: String = "gpt-4o-mini",
    @SerializedName("tts_provider") val ttsProvider: String = "openai",
    @SerializedName("tts_voice") val ttsVoice: String = "alloy",
    @SerializedName("tts_speed") val ttsSpeed: Float = 1.0f,
    val temperature: Float = 0.7f,
    val language: String = "en",
)
