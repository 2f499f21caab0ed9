// Stand-in for the LiveKit SDK's io.livekit.android.room.Room: no network and no media. Connecting
// with a participant token ("<room name>:<identity>:<random part>", as the backend issues it) joins
// that room name in this process; the participants of other Rooms that joined the same name are the
// remote ones.
package io.livekit.android.room

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class Room internal constructor() {
    private var joined: Members? = null

    lateinit var localParticipant: LocalParticipant
        private set

    /** Counts the changes in this room: a participant joining or leaving, a microphone or camera switched. */
    internal lateinit var changes: StateFlow<Int>
        private set

    /** The local participant first, then the others in the order they joined. */
    internal val participants: List<Participant>
        get() = joined?.let { members -> listOf(localParticipant) + members.participants.filter { it !== localParticipant } }.orEmpty()

    suspend fun connect(url: String, token: String) {
        val parts = token.split(':')
        require(url.startsWith("ws://") || url.startsWith("wss://")) { "invalid_url" }
        require(parts.size >= 3 && parts.all { it.isNotBlank() }) { "invalid_token" }
        val members = rooms.computeIfAbsent(parts.dropLast(2).joinToString(":")) { Members() }
        localParticipant = LocalParticipant(parts[parts.size - 2], members)
        changes = members.changes
        joined = members
        members.participants.add(localParticipant)
        members.changed()
    }

    fun disconnect() {
        val members = joined ?: return
        joined = null
        localParticipant.members = null
        members.participants.remove(localParticipant)
        members.changed()
    }

    internal class Members {
        val participants = CopyOnWriteArrayList<LocalParticipant>()
        val changes = MutableStateFlow(0)

        fun changed() = changes.update { it + 1 }
    }

    private companion object {
        val rooms = ConcurrentHashMap<String, Members>()
    }
}
