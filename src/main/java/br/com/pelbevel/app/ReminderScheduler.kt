/*
 * Saves a per-user daily reminder flag and hour in shared preferences and keeps one unique
 * WorkManager job per user in step with them. configure saves first, then cancels the job or
 * enqueues a 24-hour request whose first run waits until the next whole chosen hour.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

object ReminderScheduler {
    private const val PREFS = "consistencia_reminders"

    fun isEnabled(context: Context, userId: String): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled_$userId", false)

    fun hour(context: Context, userId: String): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("hour_$userId", 19)

    fun configure(context: Context, userId: String, enabled: Boolean, hour: Int) {
        // Clamped before saving, so 25 is stored and scheduled as 23.
        val hour24 = hour.coerceIn(0, 23)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("enabled_$userId", enabled)
            .putInt("hour_$userId", hour24)
            .apply()
        val name = "daily-checkin-$userId"
        val workManager = WorkManager.getInstance(context)
        if (!enabled) {
            workManager.cancelUniqueWork(name)
            return
        }
        val request = PeriodicWorkRequestBuilder<CheckInReminderWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(delayUntilHour(hour24), TimeUnit.MILLISECONDS)
            .addTag(name)
            .build()
        // UPDATE replaces the same-named job, so calling again moves the hour instead of adding a
        // second reminder.
        workManager.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    private fun delayUntilHour(hour: Int): Long {
        val now = Calendar.getInstance()
        val next = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // A target time equal to or before now moves to tomorrow; at exactly 19:00 with hour
            // 19 the delay is 24 hours.
            if (!after(now)) add(Calendar.DAY_OF_YEAR, 1)
        }
        return (next.timeInMillis - now.timeInMillis).coerceAtLeast(0)
    }

}
