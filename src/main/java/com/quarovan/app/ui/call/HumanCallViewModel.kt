/*
 * Drives one outbound phone call that the backend dials and that carries its audio over a LiveKit
 * room, and exposes the call's progress to the UI as state flows. start runs startCall once: it
 * asks the backend to dial, joins the returned room with the microphone on, and hands the room to
 * launchCallWatcher. The watcher polls the room and the backend status on a timer and mirrors that
 * status into callState. Every ending path sets a final state, disconnects the room, asks the
 * backend to hang up by room name and restores the audio mode. roomName, callId and lkRoom are
 * written by startCall and read by the watcher and teardown code.
 */
package com.quarovan.app.ui.call

import android.app.Application
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quarovan.app.api.ApiClient
import com.quarovan.app.api.HumanDialRequest
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * phoneNumber is sent unchanged as the dial target; Factory below supplies it, since the default
 * provider cannot pass constructor arguments.
 */
class HumanCallViewModel(
    app: Application,
    val phoneNumber: String,
) : AndroidViewModel(app) {

    /**
     * Starts at DIALING; the watcher treats ENDED, NO_ANSWER and ERROR as final and stops polling
     * on any of them.
     */
    private val _callState = MutableStateFlow(HumanCallState.DIALING)
    val callState: StateFlow<HumanCallState> = _callState.asStateFlow()

    private val _errorMsg = MutableStateFlow<String?>(null)
    val errorMsg: StateFlow<String?> = _errorMsg.asStateFlow()

    /**
     * Whole seconds since the switch to CONNECTED, written by the ticker in onConnected.
     */
    private val _elapsedSec = MutableStateFlow(0)
    val elapsedSec: StateFlow<Int> = _elapsedSec.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _isSpeaker = MutableStateFlow(false)
    val isSpeaker: StateFlow<Boolean> = _isSpeaker.asStateFlow()

    /**
     * Set by startCall after a successful dial. Teardown clears lkRoom but keeps roomName and
     * callId, so a later hangup request can still name the room.
     */
    private var lkRoom: Room? = null
    private var roomName: String? = null
    private var callId: String? = null
    private var connectedAtMs: Long = 0L
    /**
     * Never reset, so one view model dials at most once.
     */
    private var started = false

    private val audioManager =
        app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val _quality = MutableStateFlow(ConnectionQuality.UNKNOWN)
    val quality: StateFlow<ConnectionQuality> = _quality.asStateFlow()

    /**
     * Stays null until the first usable round-trip sample, then keeps the last good value.
     */
    private val _latencyMs = MutableStateFlow<Int?>(null)
    val latencyMs: StateFlow<Int?> = _latencyMs.asStateFlow()

    /** Start the dial exactly once. */
    fun start() {
        if (started) return
        started = true
        startCall()
    }

    /**
     * Marks the call failed without dialing; no room or backend call exists yet, so nothing is
     * torn down.
     */
    fun failNoMic() {
        _errorMsg.value = "Microphone permission is required to talk."
        _callState.value = HumanCallState.ERROR
    }

    /**
     * Any exception from the dial request, room connect or microphone enable is caught below and
     * shown as ERROR with the exception's message.
     */
    private fun startCall() = viewModelScope.launch {
        _callState.value = HumanCallState.DIALING
        _errorMsg.value = null
        _elapsedSec.value = 0
        try {
            val resp = ApiClient.api.dialCall(HumanDialRequest(phoneNumber))
            // A non-2xx reply or an empty body is an error. For example, a 500 with no body shows
            // "Could not dial (500)".
            if (!resp.isSuccessful || resp.body() == null) {
                _errorMsg.value = parseError(
                    resp.errorBody()?.string(),
                    "Could not dial (${resp.code()})"
                )
                _callState.value = HumanCallState.ERROR
                return@launch
            }
            // The non-null assertion holds because the null-body case returned above.
            val body = resp.body()!!
            roomName = body.roomName
            callId = body.callId

            // Join the LiveKit room with the application context.
            val room = LiveKit.create(getApplication())
            lkRoom = room
            room.connect(body.wsUrl, body.token)
            room.localParticipant.setMicrophoneEnabled(true)
            // An End tapped during the dial or connect set ENDED: end this room and call too.
            if (_callState.value == HumanCallState.ENDED) { endRemote(HumanCallState.ENDED); return@launch }

            // Observe call state next.
            _callState.value = HumanCallState.RINGING
            // The watcher starts only after RINGING is set, so its first poll sees a live state.
            launchCallWatcher(room)
        } catch (t: Throwable) {
            _errorMsg.value = t.message ?: "Connection failed"
            _callState.value = HumanCallState.ERROR
        }
    }

    /**
     * Polls the room and the backend call status: CONNECTED once the backend
     * reports in_progress; ends on disconnect, server end or ring timeout.
     */
    private fun launchCallWatcher(room: Room) = viewModelScope.launch {
        // Records that a remote participant was ever present, so a room that is empty before the
        // callee joins is not read as the other side leaving.
        var sawRemote = false
        var ringingWaitMs = 0L
        while (true) {
            // The delay comes first, so the first check happens 1.5 s after RINGING.
            delay(POLL_MS)
            val s = _callState.value
            // hangup or endRemote may have set a final state between polls; leave without
            // repeating teardown.
            if (s == HumanCallState.ENDED || s == HumanCallState.NO_ANSWER ||
                s == HumanCallState.ERROR
            ) break

            // A disconnected local room ends the call.
            if (room.state == Room.State.DISCONNECTED) {
                // Losing the room after connecting counts as a normal end; losing it while still
                // ringing counts as no answer.
                if (s == HumanCallState.CONNECTED) endRemote(HumanCallState.ENDED)
                else endRemote(HumanCallState.NO_ANSWER)
                break
            }

            if (room.remoteParticipants.isNotEmpty()) sawRemote = true

            // Sample connection quality + latency reference each poll.
            sampleNetwork(room)

            // Server-side status: the backend marks the call
            // completed/no_answer/failed/in_progress; mirror it here.
            val serverStatus: String? = callId?.let { cid ->
                runCatching {
                    // A thrown error or non-2xx reply yields null, which matches no status branch,
                    // so that poll counts as still ringing.
                    val r = ApiClient.api.getCall(cid)
                    if (r.isSuccessful) r.body()?.status else null
                }.getOrNull()
            }

            when (s) {
                HumanCallState.RINGING -> {
                    when (serverStatus) {
                        "completed" ->
                            { endRemote(HumanCallState.ENDED); break }
                        "no_answer" ->
                            { endRemote(HumanCallState.NO_ANSWER); break }
                        "failed" ->
                            { _errorMsg.value = "Call failed"; endRemote(HumanCallState.ERROR); break }
                        "in_progress" -> { onConnected(); continue }
                    }
                    // Still ringing after 45s → give up.
                    ringingWaitMs += POLL_MS
                    // Only polls that reach this line count: 45_000 / 1_500 = 30 polls without
                    // in_progress or a final status.
                    if (ringingWaitMs >= RING_TIMEOUT_MS) {
                        endRemote(HumanCallState.NO_ANSWER); break
                    }
                }
                HumanCallState.CONNECTED -> {
                    // Once connected, both completed and no_answer end the call as ENDED.
                    if (serverStatus == "completed" || serverStatus == "no_answer") {
                        endRemote(HumanCallState.ENDED); break
                    }
                    // The remote side left after having joined. hangup launches its own teardown,
                    // and break stops this loop from polling again.
                    if (sawRemote && room.remoteParticipants.isEmpty()) { hangup(); break }
                }
                else -> Unit
            }
        }
    }

    /**
     * Read connection quality from LiveKit and a round-trip time from the
     * microphone track's RTC stats as a latency reference.
     */
    private suspend fun sampleNetwork(room: Room) {
        // Quality updates even when no microphone track is published.
        _quality.value = room.localParticipant.connectionQuality
        // If the publication, track or stats are missing, this poll stops early and latencyMs
        // keeps its previous value.
        val pub = room.localParticipant.getTrackPublication(Track.Source.MICROPHONE) ?: return
        val track = pub.track ?: return
        val stats = runCatching { track.getRTCStats() }.getOrNull() ?: return
        // RTTs are in SECONDS. Prefer a *nominated* candidate-pair's
        // currentRoundTripTime, then any candidate-pair with one; fall back
        // to a remote-inbound-rtp roundTripTime. Unknown leaves the value unset.
        val rtt = stats.statsMap.values
            .filter { it.type == "candidate-pair" }
            .let { pairs ->
                (pairs.firstOrNull {
                    // Only a Boolean true counts as nominated.
                    it.members["nominated"] == true && it.members["currentRoundTripTime"] != null
                } ?: pairs.firstOrNull { it.members["currentRoundTripTime"] != null })
                    ?.members?.get("currentRoundTripTime") as? Number
            }
            ?: (stats.statsMap.values
                .firstOrNull { it.type == "remote-inbound-rtp" && it.members["roundTripTime"] != null }
                ?.members?.get("roundTripTime") as? Number)
        // Seconds become truncated milliseconds, so 0.0429 becomes 42. A negative value is
        // dropped.
        rtt?.toDouble()?.takeIf { it >= 0 }
            ?.let { _latencyMs.value = (it * 1000).toInt() }
    }

    private fun onConnected() {
        // This guard stops a repeated in_progress from resetting connectedAtMs or starting a
        // second ticker.
        if (_callState.value == HumanCallState.CONNECTED) return
        connectedAtMs = System.currentTimeMillis()
        _callState.value = HumanCallState.CONNECTED
        viewModelScope.launch {
            // The ticker stops by itself once the state leaves CONNECTED, and elapsedSec keeps its
            // last value. For example, 61.9 s shows as 61.
            while (_callState.value == HumanCallState.CONNECTED) {
                _elapsedSec.value =
                    ((System.currentTimeMillis() - connectedAtMs) / 1000L).toInt()
                delay(1000L)
            }
        }
    }

    /**
     * The final state is set first so the watcher and ticker loops see it. Failures in disconnect
     * or the hangup request are swallowed so resetAudio still runs.
     */
    private suspend fun endRemote(state: HumanCallState) {
        _callState.value = state
        runCatching { lkRoom?.disconnect() }
        runCatching { roomName?.let { ApiClient.api.hangupDialCall(it) } }
        lkRoom = null
        resetAudio()
    }

    /** User tapped End. Tear down room, tell backend, reset audio. */
    fun hangup() = viewModelScope.launch {
        // An End tapped before the connect finishes is picked up by the ENDED check in startCall
        // after connect.
        _callState.value = HumanCallState.ENDED
        runCatching { lkRoom?.disconnect() }
        runCatching { roomName?.let { ApiClient.api.hangupDialCall(it) } }
        lkRoom = null
        resetAudio()
    }

    /**
     * The flag flips before the suspend call so the UI updates at once. With no room, only the
     * flag changes.
     */
    fun toggleMute() = viewModelScope.launch {
        val newMuted = !_isMuted.value
        _isMuted.value = newMuted
        // setMicrophoneEnabled is a suspend call — keep it off the click path.
        runCatching { lkRoom?.localParticipant?.setMicrophoneEnabled(!newMuted) }
    }

    /**
     * Toggle speaker ↔ earpiece. On Android 12+ route via
     * setCommunicationDevice; fall back to isSpeakerphoneOn
     * on older APIs or when no matching device is found.
     */
    fun toggleSpeaker() {
        // The flag flips even if routing fails, because applyAudioRoute swallows errors.
        val newSpeaker = !_isSpeaker.value
        _isSpeaker.value = newSpeaker
        applyAudioRoute(newSpeaker)
    }

    private fun applyAudioRoute(speaker: Boolean) {
        runCatching {
            // Communication mode is set before choosing a device, on both API paths.
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val target = audioManager.availableCommunicationDevices.firstOrNull {
                    it.type == if (speaker)
                        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    else
                        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                }
                // If no built-in device of the wanted type is listed, the code falls back to the
                // speakerphone flag.
                if (target != null) audioManager.setCommunicationDevice(target)
                else audioManager.isSpeakerphoneOn = speaker
            } else {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = speaker
            }
        }
    }

    /**
     * Undoes the routing and returns the mode to normal. It clears isSpeaker so the next toggle
     * goes to speaker.
     */
    private fun resetAudio() {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = false
            }
            audioManager.mode = AudioManager.MODE_NORMAL
        }
        _isSpeaker.value = false
    }

    override fun onCleared() {
        super.onCleared()
        // Audio is reset synchronously here; the room and backend cleanup runs asynchronously
        // below.
        resetAudio()
        // Best-effort cleanup if the user navigates away without hitting End. viewModelScope is
        // already cancelled here, so the cleanup runs in a scope of its own.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { lkRoom?.disconnect() }
            runCatching { roomName?.let { ApiClient.api.hangupDialCall(it) } }
        }
    }

    /**
     * Returns the fallback for a blank body. For JSON it returns "detail" when present and the
     * fallback otherwise, so {"detail":"Busy"} gives "Busy". A body that fails to parse as a JSON
     * object is returned raw.
     */
    private fun parseError(body: String?, fallback: String): String {
        if (body.isNullOrBlank()) return fallback
        return try {
            JSONObject(body).optString("detail", fallback)
        } catch (_: Exception) { body }
    }

    class Factory(
        private val app: Application,
        private val phone: String,
    ) : ViewModelProvider.Factory {
        /**
         * The factory ignores modelClass and always builds a HumanCallViewModel, so the cast is
         * unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            HumanCallViewModel(app, phone) as T
    }
}

/**
 * Sets the watcher's poll interval, which is also the step added to the ringing timer on each
 * poll.
 */
private const val POLL_MS: Long = 1500L
private const val RING_TIMEOUT_MS: Long = 45_000L
