/*
 * Drives the patient's flows for sessions, the waitlist, payments and notifications through the
 * app's screens. linkedPatient seeds a psychologist and a patient in Firebase Auth and Firestore
 * and saves availability through backendCall. schedule adds sessions in the same way, and each UI
 * test then signs in, acts on the screens and asserts on BackendStandIn.data. Two tests skip the
 * UI and call AppointmentReminderScheduler and ConsistenciaMessagingService directly, reading
 * WorkManager's stored work specs and Robolectric's notification shadows. Notification tests grant
 * POST_NOTIFICATIONS first.
 */
package br.com.pelbevel.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import br.com.pelbevel.app.backend.BackendStandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The patient's online-session jobs through MainActivity's screens against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class PatientSessionsJobsTest {
    private val composeRule = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHostRule()).around(composeRule)

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** A day three days ahead, the only day the psychologist attends: 08:00 and 08:50, 50 minutes each. */
    private val day: LocalDate = LocalDate.now(AgendaCalendar.zone).plusDays(3)
    /**
     * Converts a time on day in AgendaCalendar.zone to epoch milliseconds; at(8, 50) is day at
     * 08:50 in that zone, the instant the backend and the calendar both use.
     */
    private fun at(hour: Int, minute: Int) = day.atTime(hour, minute).atZone(AgendaCalendar.zone).toInstant().toEpochMilli()
    /**
     * These are getters, so each read recomputes from day; they match the only two slots the saved
     * availability gives.
     */
    private val first get() = at(8, 0)
    private val second get() = at(8, 50)

    /**
     * Holds both accounts together with their ID tokens, so backend calls can be made as either
     * side.
     */
    private class Linked(val patient: LocalUser, val psychologist: LocalUser, val patientToken: String, val psychologistToken: String)

    /**
     * An approved psychologist (as the admin's approval leaves the account) with availability saved
     * from the psychologist's app, and a patient linked to them by code; both signed out.
     */
    private fun linkedPatient(): Linked = runBlocking {
        val psychologist = seedAccount("psi@exemplo.com", UserRole.PSYCHOLOGIST)
        // Sets the psychologist claim on the Auth account, alongside the APPROVED status written
        // to the user document below.
        FirebaseAuth.getInstance().setCustomUserClaims(psychologist.id, mapOf("psychologist" to true))
        val db = FirebaseFirestore.getInstance()
        // Maps the code to the psychologist, so the patient's link call can resolve PSI12345.
        db.collection("professionalCodes").document("PSI12345").set(mapOf("professionalId" to psychologist.id, "displayName" to "Pedro Lima")).result
        db.collection("users").document(psychologist.id).update(mapOf("professionalStatus" to "APPROVED", "professionalCode" to "PSI12345")).result
        val patient = seedAccount("paula@exemplo.com")
        val repository = FirebaseCloudRepository.createOrNull(context)!!
        // The link is made while signed in as the patient; the logout afterwards means the app
        // must sign in through its own screen.
        repository.login("paula@exemplo.com", TEST_PASSWORD)
        repository.linkProfessional(patient.id, "Paula Souza", "PSI12345", true, true, true)
        repository.logout()
        // The tokens are fetched by email after the logout.
        val pair = Linked(patient, psychologist, idTokenFor("paula@exemplo.com"), idTokenFor("psi@exemplo.com"))
        // Empty weekdays plus one extra date make day the only open day. Slots run from 480
        // (08:00) to 600 (10:00) in 50-minute steps: 480 to 530, then 530 to 580, and a third
        // would end at 630, past 600. So only 08:00 and 08:50 exist, and day is three days ahead,
        // well beyond the one-hour minimum advance.
        backendCall(
            pair.psychologistToken, "PUT", "/v1/telehealth/availability",
            JSONObject().put("weekdays", JSONArray()).put("startMinutes", 480).put("endMinutes", 600).put("durationMinutes", 50)
                .put("blockedDates", JSONArray()).put("extraDates", JSONArray(listOf(day.toString())))
                .put("minimumAdvanceHours", 1).put("cancellationNoticeHours", 2),
        )
        pair
    }

    /**
     * Creates a session as the psychologist and returns the id read from the response's
     * appointment object.
     */
    private fun schedule(pair: Linked, startsAt: Long): String = backendCall(
        pair.psychologistToken, "POST", "/v1/telehealth/appointments",
        JSONObject().put("patientId", pair.patient.id).put("startsAt", startsAt).put("durationMinutes", 50).put("meetingUrl", ""),
    ).getJSONObject("appointment").getString("id")

    private fun openSessions() {
        // The greeting uses the name given when linking, so seeing it confirms that sign-in
        // finished and the link was loaded.
        composeRule.signIn("paula@exemplo.com")
        composeRule.waitForText("Olá, Paula Souza.")
        // The patient's sessions are under the DIARY tab.
        composeRule.tap(AppTab.DIARY.label, scroll = false)
    }

    @Test
    fun requestASessionFromTheMonthCalendarThenCancelIt() {
        linkedPatient()
        launchApp().use {
            openSessions()
            composeRule.waitForText("Agenda do psicólogo")
            // Day is only three days ahead, so at most one move to the next month is ever needed.
            if (YearMonth.from(day) != YearMonth.now(AgendaCalendar.zone)) {
                composeRule.onNodeWithContentDescription("Próximo mês").performScrollTo().performClick()
            }
            // Calendar cells are found by a pt-BR content description made of the day, the month
            // name and the year.
            val cell = day.format(DateTimeFormatter.ofPattern("dd 'de' MMMM yyyy", Locale.forLanguageTag("pt-BR")))
            composeRule.onNodeWithContentDescription(cell).performScrollTo().performClick()
            // Slots load after the day is chosen, so the test waits up to ten seconds for a
            // clickable 08:00.
            composeRule.waitUntil(10_000) { composeRule.onAllNodes(hasClickAction() and hasText("08:00")).fetchSemanticsNodes().isNotEmpty() }
            composeRule.tap("08:00")
            composeRule.fill("Observação (opcional)", "Primeira conversa")
            composeRule.tap("Solicitar sessão")
            composeRule.waitForText("Solicitação enviada ao psicólogo.")
            composeRule.waitForText("Solicitação aguardando resposta")
            // The requested slot now shows as taken in the day's list.
            composeRule.waitForText("08:00 • Ocupado")
            composeRule.tap("Cancelar solicitação")
            composeRule.waitForText("Solicitação cancelada. O horário foi liberado.")
        }
        // single() also checks that the flow created exactly one request.
        val request = BackendStandIn.data.requests.values.single()
        assertEquals(listOf(first, "Primeira conversa", "CANCELLED"), listOf(request.requestedStartAt, request.note, request.status))
    }

    @Test
    fun joinTheWaitlistAndAcceptTheOfferedSlot() {
        val pair = linkedPatient()
        launchApp().use {
            openSessions()
            composeRule.fill("Preferências de dias e horários", "Manhãs")
            composeRule.tap("Entrar na lista de espera")
            composeRule.waitForText("Preferências enviadas. Você entrou na lista de espera.")
            // The waitlist entry is stored as a request whose note holds the typed preferences.
            val entry = BackendStandIn.data.requests.values.single { it.type == "WAITLIST" }
            assertEquals("Manhãs", entry.note)
            // The psychologist offers 08:50 directly through the backend, outside the app.
            backendCall(
                pair.psychologistToken, "POST", "/v1/telehealth/requests/${entry.id}/offer",
                JSONObject().put("requestedStartAt", second).put("durationMinutes", 50).put("meetingUrl", "").put("note", ""),
            )
            // The offer appears only after the patient reloads.
            composeRule.tap("Atualizar")
            composeRule.waitForText("Horário oferecido: ${sessionDateTimeText(second)}")
            composeRule.tap("Aceitar horário")
            composeRule.waitForText("Horário aceito e sessão confirmada.")
            composeRule.waitForText(sessionDateTimeText(second))
        }
        // Accepting turns the offer into exactly one confirmed appointment at 08:50.
        val appointment = BackendStandIn.data.appointments.values.single()
        assertEquals(listOf(second, "CONFIRMED"), listOf(appointment.startsAt, appointment.status))
    }

    @Test
    fun confirmRescheduleCancelAndJustifyAnAbsence() {
        val pair = linkedPatient()
        // upcoming is at 08:00 on day; missed began three hours ago (3 × 3,600,000 ms).
        val upcoming = schedule(pair, first)
        val missed = schedule(pair, System.currentTimeMillis() - 3 * 3_600_000L)
        // Recorded as NO_SHOW, which the screen shows as Não compareceu, with a field for a
        // justification.
        backendCall(
            pair.psychologistToken, "POST", "/v1/telehealth/appointments/$missed/outcome",
            JSONObject().put("outcome", "NO_SHOW").put("professionalNote", "").put("paymentStatus", "CANCELLED"),
        )
        launchApp().use {
            openSessions()
            composeRule.waitForText("Não compareceu")
            // This applies to upcoming, the only session still ahead.
            composeRule.tap("Confirmar presença")
            composeRule.waitForText("Presença confirmada.")
            // Each step waits for the list its message announces: a reload asked while another
            // runs is dropped.
            composeRule.waitUntilGone("Confirmar presença")
            // Picks 08:50, shown in the short weekday-date-time form, as the new time requested
            // for upcoming.
            composeRule.tap(sessionDateTimeText(second, "EEE dd/MM • HH:mm"))
            composeRule.tap("Pedir reagendamento")
            composeRule.waitForText("Pedido de reagendamento enviado.")
            composeRule.waitForText("Reagendamento aguardando resposta")
            // Cancels upcoming while its reschedule request is still pending.
            composeRule.tap("Cancelar sessão")
            composeRule.fill("Motivo do cancelamento", "Viagem")
            composeRule.tap("Confirmar cancelamento")
            composeRule.waitForText("Sessão cancelada.")
            composeRule.waitForText("Cancelada")
            composeRule.fill("Justificativa da ausência", "Fiquei sem internet")
            composeRule.tap("Enviar justificativa")
            composeRule.waitForText("Justificativa enviada ao psicólogo.")
        }
        val data = BackendStandIn.data
        val cancelled = data.appointments.getValue(upcoming)
        // The confirmation made before cancelling stays recorded.
        assertTrue(cancelled.patientConfirmedAt > 0L)
        assertEquals(listOf("CANCELLED", "Viagem", "PATIENT"), listOf(cancelled.status, cancelled.cancellationReason, cancelled.cancelledByRole))
        val reschedule = data.requests.values.single { it.type == "RESCHEDULE" }
        // The reschedule request points at upcoming and asks for 08:50.
        assertEquals(listOf(upcoming, second), listOf(reschedule.appointmentId, reschedule.requestedStartAt))
        assertEquals("Fiquei sem internet", data.appointments.getValue(missed).absenceMessage)
    }

    @Test
    fun recordHowThePatientIsAfterASession() {
        val pair = linkedPatient()
        // The session started two hours ago and lasts 50 minutes, so it ended 70 minutes ago and
        // is open for post-session feedback.
        val ended = schedule(pair, System.currentTimeMillis() - 2 * 3_600_000L)
        launchApp().use {
            openSessions()
            composeRule.tap("Registrar pós-sessão")
            composeRule.waitForText("Como você está após a sessão?")
            // Limits matches to clickable nodes inside the dialog, so the same digits elsewhere on
            // the screen are not picked.
            val inDialog = hasAnyAncestor(isDialog()) and hasClickAction()
            // Each of the five scale rows has its own 4, and row picks the row-th one in screen
            // order.
            repeat(5) { row -> composeRule.onAllNodes(inDialog and hasText("4"))[row].performScrollTo().performClick() }
            // Index 2 is the third star, stored as an experience rating of 3.
            composeRule.onAllNodes(inDialog and hasText("★"))[2].performScrollTo().performClick()
            composeRule.fill("Comentário opcional", "Foi útil")
            composeRule.onNode(inDialog and hasText("Concluir registro")).performScrollTo().performClick()
            composeRule.waitForText("Relato pós-sessão salvo com sucesso.")
            composeRule.onNode(inDialog and hasText("Registrar humor ou emoção")).performScrollTo().performClick()
            composeRule.waitForText("Como você está hoje?")
        }
        val feedback = BackendStandIn.data.appointments.getValue(ended).feedback!!
        // Of the five rows set to 4, only mood and clarity are checked, together with the star
        // rating and the comment.
        assertEquals(listOf(4, 4, 3, "Foi útil"), listOf(feedback.getInt("mood"), feedback.getInt("clarity"), feedback.getInt("experienceRating"), feedback.getString("comment")))
    }

    /**
     * Adds the psychologist's payment settings and the patient's session value on top of
     * linkedPatient. It then schedules one session at 08:00 and returns the session's id with the
     * pair.
     */
    private fun financeSetUp(): Pair<Linked, String> {
        val pair = linkedPatient()
        backendCall(
            pair.psychologistToken, "PUT", "/v1/finance/settings",
            JSONObject().put("paymentMethods", JSONArray(listOf("PIX", "TRANSFER"))).put("pixKey", "pedro@pix.example")
                .put("transferBank", "Banco Um").put("transferAgency", "0001").put("transferAccount", "12345-6"),
        )
        // 15,000 cents is shown to the patient as 150,00.
        backendCall(pair.psychologistToken, "PUT", "/v1/finance/patients/${pair.patient.id}", JSONObject().put("sessionValueCents", 15_000).put("status", "ACTIVE"))
        return pair to schedule(pair, first)
    }

    @Test
    fun choosePaymentMethodsAndReportTheNextSessionsTransfer() {
        val (pair, appointment) = financeSetUp()
        launchApp().use {
            composeRule.signIn("paula@exemplo.com")
            composeRule.tap(AppTab.PROFILE.label, scroll = false)
            composeRule.waitForText("Valor da sessão: R\$")
            composeRule.waitForText("Próxima sessão: ${sessionDateTimeText(first)}")
            // The first clickable Pix is the choice for the preferred method.
            composeRule.onAllNodes(hasClickAction() and hasText("Pix"))[0].performScrollTo().performClick()
            composeRule.tap("Salvar forma preferencial")
            composeRule.waitForText("✓ Forma preferencial salva.")
            // Index 1 takes the second clickable Transferência, the one for this session rather
            // than the preferred-method choice.
            composeRule.onAllNodes(hasClickAction() and hasText("Transferência"))[1].performScrollTo().performClick()
            composeRule.tap("Salvar forma desta sessão")
            composeRule.waitForText("✓ Forma desta sessão salva.")
            composeRule.tap("Informar transferência")
            composeRule.waitForText("Aguardando confirmação do profissional.")
            composeRule.waitForText("150,00 • Pagamento informado")
        }
        // The finance record is keyed by appointment id, so the reported transfer belongs to this
        // session alone.
        val record = BackendStandIn.data.financeRecords.getValue(appointment)
        assertEquals(listOf("PAYMENT_REPORTED", "TRANSFER"), listOf(record.status, record.paymentMethod))
        // Patient finance entries are keyed by psychologist id and patient id joined with a slash;
        // the preferred method stays PIX.
        assertEquals("PIX", BackendStandIn.data.patientFinance.getValue("${pair.psychologist.id}/${pair.patient.id}").preferredPaymentMethod)
    }

    @Test
    fun agendaNotificationsRegisterTheDeviceScheduleRemindersAndAPushOpensTheSessionsTab() {
        val pair = linkedPatient()
        val appointment = schedule(pair, first)
        // The patient confirms the session, since only confirmed sessions get reminders.
        backendCall(pair.patientToken, "POST", "/v1/telehealth/appointments/$appointment/confirm", JSONObject())
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The token is handed to the service before launch, but the test waits for it on the
        // backend only after the setting is turned on.
        val service = Robolectric.buildService(ConsistenciaMessagingService::class.java).create().get()
        service.onNewToken("fcm-token-1")
        launchApp().use {
            openSessions()
            composeRule.waitForText(sessionDateTimeText(first))
            composeRule.tap(AppTab.PROFILE.label, scroll = false)
            composeRule.tap("Notificações da agenda")
            // Registration is asynchronous, so the test waits until the backend holds exactly this
            // token for the patient.
            composeRule.waitUntil(10_000) { BackendStandIn.data.devices[pair.patient.id] == setOf("fcm-token-1") }
            composeRule.waitForText("Notificações da agenda ativadas neste aparelho.")
            // Each appointment gets three unique works, with suffixes 0 to 2; the session is days
            // ahead, so all three lead times are still to come.
            val reminders = (0..2).flatMap { WorkManager.getInstance(context).getWorkInfosForUniqueWork("session-$appointment-$it").get() }
            assertEquals(List(3) { WorkInfo.State.ENQUEUED }, reminders.map { it.state })
            // The patient's own reminder does not name the patient.
            assertTrue(workSpec("session-$appointment-2")!!.input.getString("message")!!.startsWith("Sua sessão está confirmada"))
            composeRule.tap("Notificações da agenda")
            // Turning the setting off again removes the patient's device tokens.
            composeRule.waitUntil(10_000) { BackendStandIn.data.devices[pair.patient.id].isNullOrEmpty() }
        }

        // This push arrives after the app has closed; the notification's id is the message id's
        // hashCode.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "TELEHEALTH_REQUEST_APPROVED"), "m-1", RemoteMessage.Notification("Sessão confirmada", "Sua solicitação foi aprovada.")))
        // The Robolectric shadows expose the Intent held inside the notification's PendingIntent.
        val intent = shadowOf(shadowOf(notificationManager()).getNotification("m-1".hashCode()).contentIntent).savedIntent
        // Launching that Intent must land the patient on the DIARY tab with the session list.
        ActivityScenario.launch<MainActivity>(intent).use {
            composeRule.waitUntil(10_000) {
                composeRule.onAllNodes(hasText(AppTab.DIARY.label) and isSelected()).fetchSemanticsNodes().isNotEmpty()
            }
            composeRule.waitForText("Minhas sessões")
        }
    }

    private fun notificationManager() = context.getSystemService(NotificationManager::class.java)

    // ---- the rules the jobs rest on ----

    private fun workSpec(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().singleOrNull()
        ?.let { (WorkManager.getInstance(context) as WorkManagerImpl).workDatabase.workSpecDao().getWorkSpec(it.id.toString()) }

    @Test
    fun remindersCome24Hours1HourAnd30MinutesBeforeConfirmedSessionsOnlyWhileEnabled() {
        // Reminders need the notification permission as well as the agenda setting.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val now = System.currentTimeMillis()
        // endsAt is 3,000,000 ms later, which makes a 50-minute session.
        fun appointment(id: String, startsAt: Long, status: String = "CONFIRMED", patientName: String = "") =
            TelehealthAppointment(id, "p", patientName, startsAt = startsAt, endsAt = startsAt + 3_000_000L, meetingUrl = "", status = status)
        // This session is 26 hours ahead, so all three reminders (24 hours, 1 hour and 30 minutes
        // before) fall in the future, the first one two hours from now.
        val tomorrow = appointment("a", now + 26 * 3_600_000L)
        // This session is 45 minutes ahead: the 24-hour and 1-hour points have passed, and only
        // the 30-minute one remains, 15 minutes from now.
        val soon = appointment("b", now + 45 * 60_000L, patientName = "Ana")
        // c is only SCHEDULED and d started an hour ago, so neither gets reminders.
        val list = listOf(tomorrow, soon, appointment("c", now + 26 * 3_600_000L, status = "SCHEDULED"), appointment("d", now - 3_600_000L))

        // Before the setting is enabled, sync schedules nothing.
        AppointmentReminderScheduler.sync(context, list)
        assertNull(workSpec("session-a-0"))

        NotificationGateway.setAgendaNotificationsEnabled(context, true)
        AppointmentReminderScheduler.sync(context, list)
        // Lead times in milliseconds, in the same order as the work names' suffixes 0, 1 and 2.
        val leads = listOf(24 * 60, 60, 30).map { it * 60_000L }
        leads.forEachIndexed { index, lead ->
            val delay = workSpec("session-a-$index")!!.initialDelay
            // The delay was computed from a clock read after now, so it can be up to five seconds
            // shorter. For index 0, 26 h minus 24 h gives 7,200,000 ms, so the delay must lie
            // between 7,195,000 and 7,200,000.
            assertTrue("reminder $index: $delay", delay in (tomorrow.startsAt - lead - now - 5_000)..(tomorrow.startsAt - lead - now))
        }
        assertEquals(listOf("Sua sessão será amanhã", "Sua sessão começa em 1 hora"), (0..1).map { workSpec("session-a-$it")!!.input.getString("message") })
        // 45 minutes ahead only the 30-minute reminder is still to come; it names the time.
        assertEquals(listOf(null, null), (0..1).map { workSpec("session-b-$it") })
        val last = workSpec("session-b-2")!!
        // Formats the start time in pt-BR HH:mm, as the message shows it.
        val time = java.text.SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(java.util.Date(soon.startsAt))
        assertEquals("Sessão com Ana confirmada para hoje às $time.", last.input.getString("message"))
        assertTrue((0..2).all { workSpec("session-c-$it") == null && workSpec("session-d-$it") == null })

        // When it runs, the reminder shows a notification that opens the agenda.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(java.util.UUID.fromString(last.id))
        val shown = shadowOf(notificationManager()).allNotifications.single()
        assertEquals("Sessão com Ana confirmada para hoje às $time.", shown.extras.getString(android.app.Notification.EXTRA_TEXT))
        // The notification's intent carries the AGENDA destination.
        assertEquals("AGENDA", shadowOf(shown.contentIntent).savedIntent.getStringExtra("destination"))

        NotificationGateway.setAgendaNotificationsEnabled(context, false)
        // With the setting off, the same sync cancels all three works for a.
        AppointmentReminderScheduler.sync(context, list)
        val states = (0..2).flatMap { WorkManager.getInstance(context).getWorkInfosForUniqueWork("session-a-$it").get() }.map { it.state }
        assertEquals(List(3) { WorkInfo.State.CANCELLED }, states)
    }

    @Test
    fun pushMessagesOpenTheAgendaForTelehealthTypesUnlessTheyNameADestination() {
        val service = Robolectric.buildService(ConsistenciaMessagingService::class.java).create().get()
        // Delivers one message and returns the destination of the notification posted under the
        // id's hashCode, or null when nothing was posted.
        fun destinationOf(data: Map<String, String>, id: String): String? {
            service.onMessageReceived(RemoteMessage(data, id))
            val shown = shadowOf(notificationManager()).getNotification(id.hashCode())
            return shown?.let { shadowOf(it.contentIntent).savedIntent.getStringExtra("destination") }
        }
        // Without the permission nothing is shown.
        assertNull(destinationOf(mapOf("type" to "TELEHEALTH_OFFER"), "m-0"))
        assertEquals(0, shadowOf(notificationManager()).allNotifications.size)

        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("AGENDA", destinationOf(mapOf("type" to "TELEHEALTH_OFFER"), "m-1"))
        val shown = shadowOf(notificationManager()).getNotification("m-1".hashCode())
        // The message carries no notification payload, so the default title is used.
        assertEquals("Atualização da agenda", shown.extras.getString(android.app.Notification.EXTRA_TITLE))
        // An explicit destination in the data wins over AGENDA.
        assertEquals("FINANCE", destinationOf(mapOf("type" to "TELEHEALTH_OFFER", "destination" to "FINANCE"), "m-2"))
        // A type outside telehealth posts nothing.
        assertNull(destinationOf(mapOf("type" to "PLATFORM_NOTICE"), "m-3"))
    }

    @Test
    fun theAgendaDestinationOpensThePsychologistsAgendaTab() {
        linkedPatient()
        composeRule.run {
            // The first launch signs the psychologist in and closes once the patients tab shows.
            launchApp().use { signIn("psi@exemplo.com"); waitForText(ProfessionalTab.PATIENTS.label) }
            val intent = Intent(context, MainActivity::class.java).putExtra("destination", "AGENDA")
            // The second launch does not sign in again, so the account must still be signed in,
            // and the AGENDA extra must select the appointments tab.
            ActivityScenario.launch<MainActivity>(intent).use {
                waitUntil(10_000) { onAllNodes(hasText(ProfessionalTab.APPOINTMENTS.label) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
            }
        }
    }

    @Test
    fun aBlankPreferredMethodAndARefusedPaymentReportShowTheirErrors() {
        val (pair, appointment) = financeSetUp()
        launchApp().use {
            composeRule.signIn("paula@exemplo.com")
            composeRule.tap(AppTab.PROFILE.label, scroll = false)
            composeRule.waitForText("Próxima sessão:")
            // Saving without choosing any method is refused.
            composeRule.tap("Salvar forma preferencial")
            composeRule.waitForText("Não foi possível atualizar agora.")
            // The psychologist cancels the session meanwhile: its record no longer takes a payment.
            backendCall(pair.psychologistToken, "POST", "/v1/telehealth/appointments/$appointment/cancel", JSONObject().put("reason", ""))
            composeRule.tap("Informar pagamento via Pix")
            composeRule.waitForText("Não foi possível informar o pagamento.")
        }
        // The refused report leaves the record's status at CANCELLED.
        assertEquals("CANCELLED", BackendStandIn.data.financeRecords.getValue(appointment).status)
    }
}
