/*
 * Pairs an optional local and remote track, where null means no track was found.
 */
package br.com.pelbevel.app

import io.livekit.android.compose.types.TrackReference

data class SalaParticipantTracks(
    val local: TrackReference? = null,
    val remote: TrackReference? = null,
)
