/*
 * Immutable LiveKit connection data: server URL and participant token, with the room name
 * optional.
 */
package br.com.pelbevel.app

data class LiveKitRoomCredentials(
    val serverUrl: String,
    val participantToken: String,
    val roomName: String = "",
)
