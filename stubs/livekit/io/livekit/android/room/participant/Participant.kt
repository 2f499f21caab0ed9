// Stand-in for the LiveKit SDK's io.livekit.android.room.participant.Participant and
// LocalParticipant: a participant is its identity and whether its microphone and camera are on.
package io.livekit.android.room.participant

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

open class Participant internal constructor(val identity: String) {
    internal var microphoneEnabled by mutableStateOf(false)
    internal var cameraEnabled by mutableStateOf(false)

    fun isMicrophoneEnabled(): Boolean = microphoneEnabled
    fun isCameraEnabled(): Boolean = cameraEnabled
}

class LocalParticipant internal constructor(identity: String) : Participant(identity) {
    internal var connected = false

    /** Fails once the room is left, as publishing does without a connection. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        check(connected) { "not_connected" }
        microphoneEnabled = enabled
        return true
    }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        check(connected) { "not_connected" }
        cameraEnabled = enabled
        return true
    }
}
