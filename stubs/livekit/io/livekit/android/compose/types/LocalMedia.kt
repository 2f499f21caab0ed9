// Stand-in for the LiveKit compose components' io.livekit.android.compose.types.LocalMedia: the
// local participant's microphone and camera. The camera is a front and a back one, without a device.
package io.livekit.android.compose.types

import io.livekit.android.room.participant.LocalParticipant

class LocalMedia internal constructor(private val participant: LocalParticipant) {
    private var frontCamera = true

    /** A camera that is on can switch between the front and the back one. */
    val cameraCanSwitchPosition: Boolean
        get() = participant.isCameraEnabled()

    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        participant.setMicrophoneEnabled(enabled)
    }

    suspend fun setCameraEnabled(enabled: Boolean) {
        participant.setCameraEnabled(enabled)
    }

    fun switchCamera() {
        frontCamera = !frontCamera
    }
}
