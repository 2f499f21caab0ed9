// Stand-in for the LiveKit SDK's io.livekit.android.LiveKit: the entry point that creates a Room.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room()
}
