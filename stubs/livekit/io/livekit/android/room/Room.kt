// Stand-in for the LiveKit SDK's io.livekit.android.room.Room: no network and no media. Connecting
// with a participant token ("<room name>:<identity>:<random part>", as the backend issues it) joins
// that room name in this process; the participants of other Rooms that joined the same name are the
// remote ones. The server side closes a room by name (closeRoom), disconnecting everyone in it.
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

    /** Connected from connect until this participant leaves or the server closes the room. */
    val state: State
        get() = if (joined?.closed == false) State.CONNECTED else State.DISCONNECTED

    enum class State { CONNECTED, DISCONNECTED }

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
        @Volatile var closed = false

        fun changed() = changes.update { it + 1 }
    }

    companion object {
        private val rooms = ConcurrentHashMap<String, Members>()

        /** The server deletes the room [name]: each participant in it is disconnected. */
        fun closeRoom(name: String) {
            val members = rooms.remove(name) ?: return
            members.closed = true
            members.participants.onEach { it.members = null }.clear()
            members.changed()
        }
    }
}
