// Stand-in for the LiveKit compose components' io.livekit.android.compose.state rememberTracks and
// rememberLocalMedia: the room's tracks (a microphone and a camera per participant, on or off) and
// the local participant's media, followed as Compose state.
package io.livekit.android.compose.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.livekit.android.compose.types.LocalMedia
import io.livekit.android.compose.types.TrackReference
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track

@Composable
fun rememberTracks(passedRoom: Room): List<TrackReference> =
    passedRoom.participants.flatMap { participant ->
        listOf(
            TrackReference(participant, Track.Source.MICROPHONE, participant.isMicrophoneEnabled()),
            TrackReference(participant, Track.Source.CAMERA, participant.isCameraEnabled()),
        )
    }

@Composable
fun rememberLocalMedia(room: Room): LocalMedia = remember(room) { LocalMedia(room.localParticipant) }
