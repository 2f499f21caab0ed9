/*
 * Posts one check-in reminder notification each time WorkManager runs this job. On Android 13 and
 * later, if notification permission is missing, it ends without posting anything. Otherwise it
 * registers the channel, builds a notification that opens MainActivity when tapped, and posts it
 * under fixed id 7001, so a newer reminder replaces an older one.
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

class CheckInReminderWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
    override fun doWork(): Result {
        // Reports success so the job ends normally even though nothing was shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return Result.success()

        val channelId = "consistencia_checkin"
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(channelId, "Lembretes de check-in", NotificationManager.IMPORTANCE_DEFAULT).apply { description = "Lembretes opcionais para registrar como foi o dia no Consistência." }
        // Creating a channel with an id that already exists does not add a duplicate, so this can
        // run on every invocation.
        manager.createNotificationChannel(channel)

        val intent = Intent(applicationContext, MainActivity::class.java)
        // FLAG_UPDATE_CURRENT reuses the pending intent for request code 7001, and FLAG_IMMUTABLE
        // is required on newer Android versions.
        val pendingIntent = PendingIntent.getActivity(applicationContext, 7001, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Seu check-in de hoje")
            .setContentText("Reserve um minuto para registrar como você está. Este lembrete não é monitoramento clínico.")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        NotificationManagerCompat.from(applicationContext).notify(7001, notification)
        return Result.success()
    }
}
