/*
 * Splits a track list into the first track of the local participant and the first track from
 * anyone else.
 */
package br.com.pelbevel.app

import io.livekit.android.compose.types.TrackReference
import io.livekit.android.room.Room

object SalaParticipantResolver {
    fun resolve(
        tracks: List<TrackReference>,
        room: Room,
    ): SalaParticipantTracks = SalaParticipantTracks(
        local = tracks.firstOrNull { ref -> ref.participant == room.localParticipant },
        remote = tracks.firstOrNull { ref -> ref.participant != room.localParticipant },
    )
}
