// Stand-in for the LiveKit compose components' io.livekit.android.compose.state rememberTracks and
// rememberLocalMedia: the room's tracks (a microphone and a camera per participant, on or off),
// followed as the room changes, and the local participant's media.
package io.livekit.android.compose.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import io.livekit.android.compose.types.LocalMedia
import io.livekit.android.compose.types.TrackReference
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track

@Composable
fun rememberTracks(passedRoom: Room): List<TrackReference> {
    val change = passedRoom.changes.collectAsState().value
    return remember(passedRoom, change) {
        passedRoom.participants.flatMap { participant ->
            listOf(
                TrackReference(participant, Track.Source.MICROPHONE, participant.isMicrophoneEnabled()),
                TrackReference(participant, Track.Source.CAMERA, participant.isCameraEnabled()),
            )
        }
    }
}

@Composable
fun rememberLocalMedia(room: Room): LocalMedia = remember(room) { LocalMedia(room.localParticipant) }
