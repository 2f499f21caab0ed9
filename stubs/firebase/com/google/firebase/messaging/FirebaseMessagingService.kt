// Stand-in for the Firebase SDK's com.google.firebase.messaging.FirebaseMessagingService: a Service
// whose callbacks receive a new registration token and incoming messages.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) = Unit

    open fun onMessageReceived(message: RemoteMessage) = Unit

    override fun onBind(intent: Intent?): IBinder? = null
}
