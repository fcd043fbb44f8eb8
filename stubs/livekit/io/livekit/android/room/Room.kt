// Stand-in for the LiveKit Android SDK: its server and WebRTC media can't run here, so this holds
// only the members the app calls. Connecting joins at once and no one else is in the room.
package io.livekit.android.room

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant

class Room {
    enum class State { CONNECTED, DISCONNECTED }

    var state: State = State.DISCONNECTED
        private set
    val localParticipant = LocalParticipant()
    val remoteParticipants: Map<String, Participant> = emptyMap()

    suspend fun connect(url: String, token: String) {
        state = State.CONNECTED
    }

    fun disconnect() {
        state = State.DISCONNECTED
    }
}
