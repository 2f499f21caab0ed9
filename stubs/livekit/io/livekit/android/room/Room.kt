// Stand-in for the LiveKit SDK's io.livekit.android.room.Room: no network and no media. Connecting
// with a participant token ("<room name>:<identity>:<random part>", as the backend issues it) joins
// that room name in this process; the participants of other Rooms that joined the same name are the
// remote ones.
package io.livekit.android.room

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import java.util.concurrent.ConcurrentHashMap

class Room internal constructor() {
    private var members: SnapshotStateList<LocalParticipant>? = null

    lateinit var localParticipant: LocalParticipant
        private set

    /** The local participant first, then the others in the order they joined. */
    internal val participants: List<Participant>
        get() = members?.let { all -> listOf(localParticipant) + all.filter { it !== localParticipant } }.orEmpty()

    suspend fun connect(url: String, token: String) {
        val parts = token.split(':')
        require(url.startsWith("ws://") || url.startsWith("wss://")) { "invalid_url" }
        require(parts.size >= 3 && parts.all { it.isNotBlank() }) { "invalid_token" }
        val identity = parts[parts.size - 2]
        val roomName = parts.dropLast(2).joinToString(":")
        localParticipant = LocalParticipant(identity).apply { connected = true }
        members = rooms.computeIfAbsent(roomName) { mutableStateListOf() }.also { it.add(localParticipant) }
    }

    fun disconnect() {
        val joined = members ?: return
        localParticipant.connected = false
        joined.remove(localParticipant)
        members = null
    }

    private companion object {
        val rooms = ConcurrentHashMap<String, SnapshotStateList<LocalParticipant>>()
    }
}
