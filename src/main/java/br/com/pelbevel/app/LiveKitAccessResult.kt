/*
 * Outcome of a LiveKit access request: either room credentials ready to use, or a message
 * explaining why access is unavailable.
 */
package br.com.pelbevel.app

sealed interface LiveKitAccessResult {
    data class Ready(val credentials: LiveKitRoomCredentials) : LiveKitAccessResult
    data class Unavailable(val message: String) : LiveKitAccessResult
}
