/*
 * Sends product analytics events to the admin backend, but only names on a fixed allow-list, and
 * nothing at all when no backend base URL is configured.
 */
package br.com.pelbevel.app

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ProductTelemetry {
    private val allowed = setOf(
        "user_login", "patient_created", "appointment_requested", "appointment_confirmed",
        "session_started", "session_completed", "post_session_completed", "financial_opened",
        "payment_confirmed", "goal_created", "feedback_sent", "consistency_room_opened", "check_in_created", "app_error"
    )

    fun record(context: Context, event: String) {
        if (event !in allowed || BuildConfig.BACKEND_BASE_URL.isBlank()) return
        // Each accepted event gets a new IO coroutine, so record returns without waiting on the
        // network.
        CoroutineScope(Dispatchers.IO).launch { AdminPlatformGateway.sendEvent(context, event) }
    }
}
