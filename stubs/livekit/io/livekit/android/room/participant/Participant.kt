// Stand-in for the LiveKit SDK's io.livekit.android.room.participant.Participant and
// LocalParticipant: a participant is its identity and whether its microphone and camera are on.
package io.livekit.android.room.participant

import io.livekit.android.room.Room

open class Participant internal constructor(val identity: String) {
    @Volatile internal var microphoneEnabled = false
    @Volatile internal var cameraEnabled = false

    fun isMicrophoneEnabled(): Boolean = microphoneEnabled
    fun isCameraEnabled(): Boolean = cameraEnabled
}

class LocalParticipant internal constructor(identity: String, internal var members: Room.Members?) : Participant(identity) {
    /** Fails once the room is left, as publishing does without a connection. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        val room = checkNotNull(members) { "not_connected" }
        microphoneEnabled = enabled
        room.changed()
        return true
    }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        val room = checkNotNull(members) { "not_connected" }
        cameraEnabled = enabled
        room.changed()
        return true
    }
}
