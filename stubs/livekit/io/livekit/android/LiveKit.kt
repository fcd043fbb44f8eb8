// Stand-in for the LiveKit Android SDK: its server and WebRTC media can't run here, so this holds
// only the members the app calls, enough for the call screens to run.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room()
}
