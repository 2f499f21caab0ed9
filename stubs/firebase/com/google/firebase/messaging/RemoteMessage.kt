// Stand-in for the Firebase SDK's com.google.firebase.messaging.RemoteMessage: its data, id and
// notification part.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val messageId: String? = null,
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
