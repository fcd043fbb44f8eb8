// Stand-in for the LiveKit Android SDK: its server and WebRTC media can't run here, so this holds
// only the members the app calls. With no media there is no quality reading and no track.
package io.livekit.android.room.participant

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

open class Participant {
    val connectionQuality = ConnectionQuality.UNKNOWN

    fun getTrackPublication(source: Track.Source): TrackPublication? = null
}

class LocalParticipant : Participant() {
    var isMicrophoneEnabled = false
        private set

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        isMicrophoneEnabled = enabled
        return true
    }
}
