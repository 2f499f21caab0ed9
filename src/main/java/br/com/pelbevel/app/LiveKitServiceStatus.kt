package br.com.pelbevel.app

/**
 * Result of LiveKitRoomService.checkStatus: the room service is ready, not configured on the
 * server, or unavailable with a message for the user.
 */
sealed interface LiveKitServiceStatus {
    object Ready : LiveKitServiceStatus
    object NotConfigured : LiveKitServiceStatus
    data class Unavailable(val message: String) : LiveKitServiceStatus
}
