package br.com.pelbevel.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object NotificationGateway {
    private const val PREFS = "consistencia_notifications"
    private const val CHANNEL_ID = "consistencia_agenda"

    /**
     * The device's own agenda notifications setting; off until the user turns it on.
     */
    fun agendaNotificationsEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("agenda_enabled", false)

    fun setAgendaNotificationsEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("agenda_enabled", enabled).apply()
    }

    /**
     * Registers the messaging token that ConsistenciaMessagingService saved, with the agenda
     * setting, for the signed-in account. False when there is no token, no session or no server.
     */
    suspend fun registerCurrentDevice(context: Context): Boolean {
        val token = latestToken(context) ?: return false
        val payload = JSONObject()
            .put("token", token)
            .put("platform", "android")
            .put("agendaNotificationsEnabled", agendaNotificationsEnabled(context))
        return send(context, "PUT", "", payload)
    }

    suspend fun unregisterCurrentDevice(context: Context): Boolean {
        val token = latestToken(context) ?: return false
        return send(context, "DELETE", "?token=${URLEncoder.encode(token, "UTF-8")}", null)
    }

    /**
     * Shows a notification whose tap opens MainActivity with the "destination" extra.
     */
    fun show(context: Context, title: String, body: String, notificationId: Int, destination: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Agenda", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Avisos sobre solicitações e sessões da agenda."
            }
        )
        val intent = Intent(context, MainActivity::class.java)
        destination?.let { intent.putExtra("destination", it) }
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    private fun latestToken(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("latest_token", null)
            ?.takeIf { it.isNotBlank() }

    private suspend fun send(context: Context, method: String, query: String, payload: JSONObject?): Boolean {
        if (BuildConfig.BACKEND_BASE_URL.isBlank()) return false
        val idToken = CloudAuthTokenProvider.tokenOrNull(context) ?: return false
        return withContext(Dispatchers.IO) {
            runCatching {
                val connection = URL("${BuildConfig.BACKEND_BASE_URL.trimEnd('/')}/v1/notifications/device$query")
                    .openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = method
                    connection.connectTimeout = 8_000
                    connection.readTimeout = 15_000
                    connection.setRequestProperty("Authorization", "Bearer $idToken")
                    payload?.let { body ->
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    }
                    connection.responseCode in 200..299
                } finally {
                    connection.disconnect()
                }
            }.getOrDefault(false)
        }
    }
}
