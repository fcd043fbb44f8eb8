/*
 * Runs a voice test call for one assistant picked by id. On creation it fetches the full assistant
 * list and keeps the matching entry. startCall then asks the backend to start a browser test call
 * and joins the returned LiveKit room with the microphone on. Screen state, error text and status
 * text are separate StateFlows that each step updates together. startCall, hangup and onCleared
 * share the Room and the server room name, and each uses them to tear down both the LiveKit
 * connection and the server call.
 */
package com.quarovan.app.ui.calls

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quarovan.app.api.ApiClient
import com.quarovan.app.api.Assistant
import com.quarovan.app.api.TestBrowserCallRequest
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Powers the test-call screen.
 * Loads the assistant list for name/system-prompt/voice-config, requests a browser test call
 * for an agent token + LiveKit ws_url, then connects to LiveKit with the Room SDK.
 */
class TestCallViewModel(
    app: Application,
    private val assistantId: String,
) : AndroidViewModel(app) {

    /**
     * Starts as LOADING and moves to IDLE or ERROR when loading ends. A call then moves it through
     * CONNECTING to CONNECTED, ERROR or ENDED.
     */
    private val _state       = MutableStateFlow(TestCallState.LOADING)
    val state: StateFlow<TestCallState> = _state.asStateFlow()

    private val _assistant   = MutableStateFlow<Assistant?>(null)
    val assistant: StateFlow<Assistant?> = _assistant.asStateFlow()

    private val _errorMsg    = MutableStateFlow<String?>(null)
    val errorMsg: StateFlow<String?> = _errorMsg.asStateFlow()

    private val _statusText  = MutableStateFlow("Loading…")
    val statusText: StateFlow<String> = _statusText.asStateFlow()

    /**
     * Stays set after a failed connect so that a retry or hangup can still end it; only hangup
     * sets it back to null.
     */
    private var room: Room? = null
    private var roomName: String? = null

    init { loadAssistant() }

    private fun loadAssistant() = viewModelScope.launch {
        runCatching {
            val resp = ApiClient.api.listAssistants()
            if (resp.isSuccessful) {
                // If no assistant has this id, the value stays null while state still becomes
                // IDLE, and startCall then does nothing.
                _assistant.value = resp.body()?.firstOrNull { it.id == assistantId }
                _state.value = TestCallState.IDLE
                _statusText.value = "Ready"
            } else {
                _errorMsg.value = "Could not load assistant"
                _state.value = TestCallState.ERROR
            }
        }.onFailure {
            _errorMsg.value = it.message
            _state.value = TestCallState.ERROR
        }
    }

    fun startCall() = viewModelScope.launch {
        // Returns before touching any state when the assistant has not loaded or was not found.
        val a = _assistant.value ?: return@launch
        _state.value = TestCallState.CONNECTING
        _statusText.value = "Connecting…"
        _errorMsg.value = null
        runCatching {
            // A retry first ends the room and server call that a failed connect left behind.
            runCatching { room?.disconnect(); roomName?.let { ApiClient.api.hangupBrowserTestCall(it) } }
            // The voice config goes to the server as a plain map with snake_case keys, not as a
            // typed object.
            val vc = a.voiceConfig
            val req = TestBrowserCallRequest(
                name             = a.name,
                systemPrompt     = a.systemPrompt,
                firstMessage     = a.firstMessage,
                voiceConfig      = mapOf(
                    "stt_provider" to vc.sttProvider,
                    "llm_provider" to vc.llmProvider,
                    "llm_model"    to vc.llmModel,
                    "tts_provider" to vc.ttsProvider,
                    "tts_voice"    to vc.ttsVoice,
                    "tts_speed"    to vc.ttsSpeed,
                    "temperature"  to vc.temperature,
                    "language"     to vc.language,
                ),
                endCallPhrases   = a.endCallPhrases,
                maxCallDuration  = a.maxCallDuration,
            )
            val resp = ApiClient.api.startBrowserTestCall(req)
            if (!resp.isSuccessful || resp.body() == null) {
                // Uses the server's error body text when there is one, otherwise a message with
                // the HTTP code, for example "Failed to start call (500)".
                _errorMsg.value = resp.errorBody()?.string() ?: "Failed to start call (${resp.code()})"
                _state.value = TestCallState.ERROR
                return@launch
            }
            val data = resp.body()!!
            // Saved before connecting, so the server call can still be ended if the LiveKit
            // connect throws.
            roomName = data.roomName

            // The room is stored before connect so that a hangup during connecting can disconnect
            // it.
            val lkRoom = LiveKit.create(getApplication())
            room = lkRoom
            lkRoom.connect(url = data.wsUrl, token = data.token)
            lkRoom.localParticipant.setMicrophoneEnabled(true)
            // A Hang up tapped while connecting set ENDED: end this room and call too.
            if (_state.value == TestCallState.ENDED) { hangup(); return@launch }

            _state.value = TestCallState.CONNECTED
            _statusText.value = "Connected · ${a.name}"
        }.onFailure { e ->
            _errorMsg.value = e.message ?: "Connection failed"
            _state.value = TestCallState.ERROR
        }
    }

    fun hangup() = viewModelScope.launch {
        _statusText.value = "Ending call…"
        runCatching {
            room?.disconnect()
            roomName?.let { ApiClient.api.hangupBrowserTestCall(it) }
        }  // best-effort
        // Cleared even when disconnect or the hangup request threw, so later cleanup does not send
        // them again.
        room = null; roomName = null
        _state.value = TestCallState.ENDED
        _statusText.value = "Call ended"
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is already cancelled here, so the cleanup runs in a scope of its own.
        CoroutineScope(Dispatchers.IO).launch {
            // Uses whatever room and room name the last call left; after a hangup both are null
            // and nothing is sent.
            room?.disconnect()
            roomName?.let { ApiClient.api.hangupBrowserTestCall(it) }
        }
    }

    class Factory(
        private val app: Application,
        private val assistantId: String,
    ) : ViewModelProvider.Factory {
        /**
         * The factory ignores modelClass and always builds this type with the given id, so the
         * cast only holds when TestCallViewModel is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            TestCallViewModel(app, assistantId) as T
    }
}
