/*
 * Disconnects a LiveKit room, turning any thrown exception into a failed Result.
 */
package br.com.pelbevel.app

import io.livekit.android.room.Room

object SalaDisconnectController {
    fun disconnect(room: Room): Result<Unit> = runCatching {
        room.disconnect()
    }
}
