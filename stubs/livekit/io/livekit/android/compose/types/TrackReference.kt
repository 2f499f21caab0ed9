// Stand-in for the LiveKit compose components' io.livekit.android.compose.types.TrackReference: a
// participant's track of one kind, with whether it is on. There is no video to render.
package io.livekit.android.compose.types

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track

data class TrackReference(
    val participant: Participant,
    val source: Track.Source,
    val enabled: Boolean,
)
