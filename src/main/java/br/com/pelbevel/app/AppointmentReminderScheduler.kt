/*
 * Schedules WorkManager jobs that notify the user before confirmed telehealth appointments, at 24
 * hours, 1 hour and 30 minutes ahead. sync always clears earlier reminders through cancelAll
 * first, then enqueues unique delayed work for each future lead time and saves the work names in
 * shared preferences so the next cancelAll can find them. Each job runs AppointmentReminderWorker
 * with a message and the appointment id as input. test enqueues an immediate job with a fixed
 * message.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object AppointmentReminderScheduler {
    private const val PREFS = "consistencia_appointment_reminders"
    /**
     * Pairs of lead time in milliseconds and default message; the list index becomes part of each
     * work name, so reordering entries changes the names.
     */
    private val reminders = listOf(
        24L * 60L * 60L * 1000L to "Sua sessão será amanhã",
        60L * 60L * 1000L to "Sua sessão começa em 1 hora",
        30L * 60L * 1000L to "Sua sessão começa em 30 minutos"
    )

    fun sync(context: Context, appointments: List<TelehealthAppointment>) {
        // Cancelling before the settings check means turning agenda notifications off still
        // removes pending reminders while enqueuing nothing new.
        cancelAll(context)
        if (!NotificationGateway.agendaNotificationsEnabled(context)) return
        val workManager = WorkManager.getInstance(context)
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val names = mutableSetOf<String>()
        appointments
            .filter { it.status == "CONFIRMED" && it.startsAt > now }
            .forEach { appointment ->
                reminders.forEachIndexed { index, (lead, message) ->
                    val runAt = appointment.startsAt - lead
                    // Lead times already passed are skipped: an appointment 45 minutes away gets
                    // only the 30-minute reminder, since 45 − 60 minutes and 45 minutes − 24 hours
                    // are both in the past.
                    if (runAt <= now) return@forEachIndexed
                    // One name per appointment and reminder index, e.g. "session-abc-1" for the
                    // 1-hour reminder, so with REPLACE a repeated sync overwrites rather than
                    // duplicates.
                    val workName = "session-${appointment.id}-$index"
                    val input = Data.Builder()
                        .putString(
                            "message",
                            if (lead == 30L * 60L * 1000L) {
                                // The start time is formatted as hours and minutes in the device's
                                // default time zone.
                                val time = SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(Date(appointment.startsAt))
                                if (appointment.patientName.isNotBlank()) {
                                    "Sessão com ${appointment.patientName} confirmada para hoje às $time."
                                } else {
                                    "Sua sessão está confirmada para hoje às $time."
                                }
                            } else message
                        )
                        .putString("appointmentId", appointment.id)
                        .build()
                    val request = OneTimeWorkRequestBuilder<AppointmentReminderWorker>()
                        .setInitialDelay(runAt - now, TimeUnit.MILLISECONDS)
                        .setInputData(input)
                        .addTag("session-reminder")
                        .build()
                    workManager.enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, request)
                    names += workName
                }
            }
        // Only names enqueued in this call are stored; when no appointment qualifies, an empty set
        // is saved.
        preferences.edit().putStringSet("work_names", names).apply()
    }

    fun cancelAll(context: Context) {
        val workManager = WorkManager.getInstance(context)
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        preferences.getStringSet("work_names", emptySet()).orEmpty().forEach(workManager::cancelUniqueWork)
        // The tag also reaches reminder jobs whose names were never saved, such as those enqueued
        // before the set was written.
        workManager.cancelAllWorkByTag("session-reminder")
        preferences.edit().remove("work_names").apply()
    }

    /**
     * This job has no tag, name or delay, so it runs as soon as constraints allow and cancelAll
     * does not reach it.
     */
    fun test(context: Context) {
        val request = OneTimeWorkRequestBuilder<AppointmentReminderWorker>()
            .setInputData(
                Data.Builder()
                    .putString("message", "As notificações de sessão estão funcionando.")
                    .putString("appointmentId", "test")
                    .build()
            )
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }
}
