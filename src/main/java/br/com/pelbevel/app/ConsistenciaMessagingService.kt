/*
 * Handles Firebase Cloud Messaging callbacks. It saves each new registration token to private
 * preferences and turns incoming messages into local notifications through NotificationGateway,
 * using Portuguese default text when the payload has none.
 */
package br.com.pelbevel.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ConsistenciaMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        getSharedPreferences("consistencia_notifications", MODE_PRIVATE)
            .edit()
            .putString("latest_token", token)
            .apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title ?: "Atualização da agenda"
        val body = message.notification?.body ?: "Há uma nova informação na sua agenda."
        // An explicit destination wins. Otherwise a type starting with TELEHEALTH, such as
        // TELEHEALTH_CALL, routes to AGENDA, and any other type gives null.
        val destination = message.data["destination"]
            ?: message.data["type"]?.takeIf { it.startsWith("TELEHEALTH") }?.let { "AGENDA" }
        NotificationGateway.show(
            context = this,
            title = title,
            body = body,
            notificationId = message.messageId?.hashCode() ?: System.currentTimeMillis().toInt(),
            destination = destination
        )
    }
}
