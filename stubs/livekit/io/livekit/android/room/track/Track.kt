// Stand-in for the LiveKit Android SDK: its server and WebRTC media can't run here, so this holds
// only the members the app calls, with the shape of the stats report that it reads.
package io.livekit.android.room.track

class Track {
    enum class Source { MICROPHONE }

    suspend fun getRTCStats(): RTCStatsReport? = null
}

class TrackPublication(val track: Track?)

class RTCStatsReport(val statsMap: Map<String, RTCStats>)

class RTCStats(val type: String, val members: Map<String, Any>)
