/*
 * Posts one high-priority notification for a scheduled session reminder. It first rechecks the
 * agenda setting and, on Android 13 and later, the POST_NOTIFICATIONS permission, ending quietly
 * when either blocks posting. It then makes sure the reminder channel exists, builds a tap action
 * that opens MainActivity on the agenda, and shows the message passed in by the scheduler.
 */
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
import androidx.work.Worker
import androidx.work.WorkerParameters

class AppointmentReminderWorker(
    appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {
    override fun doWork(): Result {
        // Returning success rather than failure keeps WorkManager from retrying a reminder the
        // user has turned off.
        if (!NotificationGateway.agendaNotificationsEnabled(applicationContext)) return Result.success()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return Result.success()

        val channelId = "consistencia_sessions"
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating the channel on every run is allowed; for an existing id Android keeps the
        // user's chosen importance.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                channelId,
                "Lembretes de sessões",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Avisos opcionais sobre sessões online agendadas."
            }
        )
        // The request code comes from the appointment id's hash so different appointments get
        // distinct PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras for a repeated id;
        // jobs without an id all share the empty string's hash.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            inputData.getString("appointmentId").orEmpty().hashCode(),
            Intent(applicationContext, MainActivity::class.java)
                .putExtra("destination", "AGENDA"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // When no message was passed in, the generic text is shown instead.
        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Lembrete de sessão")
            .setContentText(inputData.getString("message") ?: "Você tem uma sessão agendada.")
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // One notification per appointment and reminder text
        NotificationManagerCompat.from(applicationContext).notify(
            (inputData.getString("appointmentId").orEmpty()
                .hashCode() xor inputData.getString("message").orEmpty()
                .hashCode()),
            notification
        )
        return Result.success()
    }
}
