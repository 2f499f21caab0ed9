/*
 * Swaps the launcher icon between two activity aliases based on how long ago the app was last
 * opened. Opening the app records a timestamp, restores the normal icon and schedules one unique
 * WorkManager job. When updateIconAfterInactivity runs, it either shows the inactive icon or
 * reschedules for the remaining time. REPLACE keeps only one pending job.
 */
package br.com.pelbevel.app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlin.ranges.coerceAtLeast

internal object AppIconManager {
    private const val PREFS = "consistencia_app_icon"
    private const val LAST_OPENED_AT = "last_opened_at"
    private const val WORK_NAME = "consistencia-inactive-icon"
    /**
     * Three days, which is 259,200,000 ms.
     */
    private const val INACTIVITY_MILLIS = 3L * 24L * 60L * 60L * 1000L

    fun recordAppOpened(context: Context) {
        val appContext = context.applicationContext
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(LAST_OPENED_AT, System.currentTimeMillis())
            .apply()
        showNormalIcon(appContext)
        scheduleInactiveIcon(appContext, INACTIVITY_MILLIS)
    }

    internal fun updateIconAfterInactivity(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastOpenedAt = prefs.getLong(LAST_OPENED_AT, 0L)
        val elapsed = System.currentTimeMillis() - lastOpenedAt
        // A zero timestamp means no open was ever recorded, so the icon is not switched.
        if (lastOpenedAt > 0L && elapsed >= INACTIVITY_MILLIS) {
            setIcon(context, inactive = true)
        } else {
            // Waits for the remaining time, with a floor of one minute. If the app was opened two
            // days ago, the wait is one day. With no timestamp, elapsed equals now, the difference
            // is negative and the one-minute floor applies.
            scheduleInactiveIcon(context, (INACTIVITY_MILLIS - elapsed).coerceAtLeast(60_000L))
        }
    }

    private fun showNormalIcon(context: Context) {
        setIcon(context, inactive = false)
    }

    private fun scheduleInactiveIcon(context: Context, delayMillis: Long) {
        val request = OneTimeWorkRequestBuilder<InactiveIconWorker>()
            .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    private fun setIcon(context: Context, inactive: Boolean) {
        val packageManager = context.packageManager
        val normal = ComponentName(context.packageName, "${context.packageName}.NormalIconAlias")
        val alert = ComponentName(context.packageName, "${context.packageName}.InactiveIconAlias")
        val desired = if (inactive) alert else normal
        val hidden = if (inactive) normal else alert
        // Enables the wanted alias before disabling the other one, so at least one launcher entry
        // stays enabled. DONT_KILL_APP keeps the process running.
        packageManager.setComponentEnabledSetting(
            desired,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        packageManager.setComponentEnabledSetting(
            hidden,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }
}
