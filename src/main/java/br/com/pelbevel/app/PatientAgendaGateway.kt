/*
 * Fetches one month of telehealth availability from the configured agenda service and turns it
 * into a snapshot of days and slots. It runs on the IO dispatcher and authenticates with the
 * stored ID token plus an App Check token when one exists. It then checks the JSON strictly, and
 * failed checks throw IllegalStateException, with a Portuguese user-facing message where one is
 * given. The connection is disconnected in every outcome.
 */
package br.com.pelbevel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PatientAgendaGateway {
    suspend fun load(context: Context, month: YearMonth): PatientAgendaSnapshot = withContext(Dispatchers.IO) {
        val tokens = CloudAuthTokenProvider.tokensOrNull(context)
            ?: throw IllegalStateException("Sua sessão expirou. Entre novamente.")
        // A token set without a non-blank ID token is treated the same as having no session.
        check(tokens.idToken?.isNotBlank() == true) { "Sua sessão expirou. Entre novamente." }
        // YearMonth renders as yyyy-MM, and trailing slashes on the base URL are trimmed so the
        // path joins with a single slash.
        val url = URL("${BuildConfig.CONSISTENCIA_AGENDA_URL.trimEnd('/')}/v1/telehealth/availability/calendar?month=$month")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer ${tokens.idToken}")
            tokens.appCheckToken?.let { setRequestProperty("X-Firebase-AppCheck", it) }
        }
        try {
            // Reading responseCode sends the request, so a non-2xx status fails before any body is
            // read.
            check(connection.responseCode in 200..299) { "Não foi possível consultar a agenda. Toque em Atualizar." }
            val body = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            check(body.getString("month") == month.toString()) { "Agenda recebida para outro mês. Atualize." }
            val array = body.getJSONArray("days")
            val days = (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                val date = LocalDate.parse(item.getString("date"))
                // Each day must belong to the requested month, and below each slot must start on
                // its own day.
                check(YearMonth.from(date) == month)
                val slotsJson = item.getJSONArray("slots")
                val state = item.getString("state")
                PatientAgendaDay(date, state, (0 until slotsJson.length()).map { slotIndex ->
                    val current = slotsJson.getJSONObject(slotIndex)
                    val slot = TelehealthSlot(
                        current.getLong("startsAt"),
                        current.getLong("endsAt"),
                        current.getInt("durationMinutes")
                    )
                    val status = current.getString("status")
                    check(status in setOf("FREE", "BUSY", "UNAVAILABLE") && slot.endsAt > slot.startsAt)
                    check(AgendaCalendar.date(slot.startsAt) == date)
                    PatientAgendaSlot(slot, status)
                })
            }
            // Every day of the month must be present exactly once.
            check(days.size == month.lengthOfMonth() && days.map { it.date }.toSet().size == days.size)
            PatientAgendaSnapshot(month, body.getLong("generatedAt"), days)
        } finally {
            connection.disconnect()
        }
    }
}
