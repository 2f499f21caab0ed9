// Stand-in for the LiveKit SDK's io.livekit.android.room.track.Track, reduced to the kinds of track
// (Track.Source) that a participant publishes.
package io.livekit.android.room.track

abstract class Track {
    enum class Source { CAMERA, MICROPHONE }
}
