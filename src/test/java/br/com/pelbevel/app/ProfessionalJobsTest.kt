/*
 * Drives the psychologist's flows through the app: the overview, patients, agenda, requests,
 * waitlist, availability and lateness. Each test seeds an approved psychologist and linked
 * patients, creates sessions through backendCall with either side's ID token, signs in and acts on
 * the screens. It then checks the backend's answers or BackendStandIn.data. Times are built with
 * at in AgendaCalendar.zone, so the instants match the ones the agenda shows.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.pelbevel.app.backend.BackendStandIn
import com.google.firebase.firestore.FirebaseFirestore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** The psychologist's jobs through MainActivity's screens against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class ProfessionalJobsTest {
    private val composeRule = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHostRule()).around(composeRule)

    /** Today in the agenda's zone, read once per test. */
    private val today: LocalDate = LocalDate.now(AgendaCalendar.zone)

    /**
     * Now, read once; in the day's last five minutes it first waits for the next day, so that the day
     * still has sessions to come.
     */
    private fun nowWithTimeLeftToday(): Long {
        val now = System.currentTimeMillis()
        // The midnight that starts tomorrow in the agenda's zone.
        val nextDay = at(AgendaCalendar.date(now).plusDays(1), 0)
        // With three minutes left, for example, it sleeps four minutes and lands one minute into
        // the next day; earlier in the day it returns at once.
        if (nextDay - now < 5 * 60_000L) Thread.sleep(nextDay - now + 1_000)
        // The clock is read again because the sleep moved it.
        return System.currentTimeMillis()
    }

    /**
     * Works for any date: at(day, 1) is 01:00 on that day in the agenda's zone.
     */
    private fun at(date: LocalDate, hour: Int, minute: Int = 0): Long =
        date.atTime(hour, minute).atZone(AgendaCalendar.zone).toInstant().toEpochMilli()

    /**
     * Two-digit day and month then the year, the form the day fields expect.
     */
    private fun dayText(date: LocalDate): String = date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

    private fun signInAndOpen(tab: ProfessionalTab) {
        composeRule.signIn("psi@exemplo.com")
        // The patients tab label appears once sign-in has finished.
        composeRule.waitForText(ProfessionalTab.PATIENTS.label)
        composeRule.tap(tab.label, scroll = false)
    }

    /** Creates a session as the psychologist's app would; the patient confirms it from theirs. */
    private fun confirmedSession(psychologist: String, patient: LocalUser, patientToken: String, startsAt: Long, minutes: Int = 50): String {
        // Unlike the patient tests' sessions, this one omits meetingUrl.
        val id = backendCall(psychologist, "POST", "/v1/telehealth/appointments", JSONObject()
            .put("patientId", patient.id).put("startsAt", startsAt).put("durationMinutes", minutes))
            .getJSONObject("appointment").getString("id")
        backendCall(patientToken, "POST", "/v1/telehealth/appointments/$id/confirm", JSONObject())
        return id
    }

    /**
     * Returns the appointment list for whichever side the token belongs to.
     */
    private fun appointments(token: String) = backendCall(token, "GET", "/v1/telehealth/appointments").getJSONArray("appointments")

    @Test
    fun overviewCountsTodaysSessionsAndShowsTheNextOne() {
        seedApprovedPsychologist("psi@exemplo.com")
        val patient = seedLinkedPatient("carlos@exemplo.com", "Carlos Lima")
        val psi = idTokenFor("psi@exemplo.com")
        val carlos = idTokenFor("carlos@exemplo.com")
        val now = nowWithTimeLeftToday()
        // dayStart is today's 00:00 in the agenda's zone.
        val dayStart = at(AgendaCalendar.date(now), 0)
        // Runs from 00:00 to 00:15 and is then marked COMPLETED, giving the day's one finished
        // session.
        val done = confirmedSession(psi, patient, carlos, dayStart, minutes = 15)
        backendCall(psi, "POST", "/v1/telehealth/appointments/$done/outcome", JSONObject().put("outcome", "COMPLETED"))
        // Still to come, and after the first one has ended.
        confirmedSession(psi, patient, carlos, maxOf(now + 60_000, dayStart + 16 * 60_000L), minutes = 15)
        launchApp().use {
            composeRule.signIn("psi@exemplo.com")
            composeRule.waitForText("Carlos Lima")
            // Each statistic's label and count sit in one node, so both texts match that node.
            composeRule.onNode(hasText("Sessões hoje") and hasText("2")).assertExists()
            composeRule.onNode(hasText("Concluídas") and hasText("1")).assertExists()
            composeRule.onNode(hasText("Próximas") and hasText("1")).assertExists()
        }
    }

    @Test
    fun patientsShowWhatTheyShareWithNotesFeedbackAndTheEndOfTheRelationship() {
        val psychologist = seedApprovedPsychologist("psi@exemplo.com")
        val patient = seedLinkedPatient("carlos@exemplo.com", "Carlos Lima")
        // Ana shares neither her summary nor her trends.
        seedLinkedPatient("ana@exemplo.com", "Ana Reis", shareSummary = false, shareTrends = false)
        val repository = FirebaseCloudRepository.createOrNull(ApplicationProvider.getApplicationContext())!!
        runBlocking {
            // Three check-ins with anxiety 9 produce the high-anxiety signal for 3 of the last 3.
            repeat(3) { repository.saveCheckIn(patient.id, CheckIn(mood = 5, anxiety = 9, energy = 4, note = "", smallAction = "", reflection = "")) }
            // One of the two goals is completed.
            repository.saveGoal(patient.id, Goal(title = "Caminhar", completed = true))
            repository.saveGoal(patient.id, Goal(title = "Ler"))
            repository.publishSessionSummary(patient.id, "Quero falar sobre o trabalho.")
        }
        val psi = idTokenFor("psi@exemplo.com")
        val carlos = idTokenFor("carlos@exemplo.com")
        // The session started two hours ago, so it has ended and can take feedback.
        val session = confirmedSession(psi, patient, carlos, System.currentTimeMillis() - 2 * 3_600_000L)
        backendCall(carlos, "POST", "/v1/telehealth/appointments/$session/patient-feedback", JSONObject()
            .put("mood", 4).put("anxiety", 2).put("energy", 3).put("tension", 2).put("clarity", 4)
            .put("experienceRating", 5).put("comment", "Foi boa"))
        launchApp().use {
            signInAndOpen(ProfessionalTab.PATIENTS)
            composeRule.waitForText("Sinal de acompanhamento: ansiedade alta em 3 dos últimos 3 registros.")
            composeRule.waitForText("Metas: 1 de 2 concluída(s)")
            composeRule.waitForText("Resumo do paciente: Quero falar sobre o trabalho.")
            composeRule.waitForText("Comentário: Foi boa")
            composeRule.waitForText("Ana Reis")
            // The Sinais filter hides Ana, who shows no signal.
            composeRule.tap("Sinais", scroll = false)
            composeRule.waitUntilGone("Ana Reis")

            composeRule.tap("Nova nota pós-sessão")
            composeRule.fill("Resumo em uma linha", "Trabalhar limites no trabalho")
            composeRule.tap("Salvar formulário", scroll = false)
            composeRule.waitForText("Trabalhar limites no trabalho")
            // Post-session notes are stored on the device per psychologist id and loaded per
            // patient.
            val store = ProfessionalPostSessionStore(ApplicationProvider.getApplicationContext<Context>(), psychologist.id)
            assertEquals("Trabalhar limites no trabalho", store.load(patient.id).single().oneLineSummary)

            // The second tap confirms in the dialog.
            composeRule.tap("Encerrar acompanhamento")
            composeRule.tap("Encerrar", scroll = false)
            composeRule.waitUntilGone("Carlos Lima")
        }
        // Ending the relationship deletes the patient's shares document.
        assertFalse(FirebaseFirestore.getInstance().collection("shares").document(patient.id).get().result.exists())
    }

    @Test
    fun agendaSchedulesReschedulesNotesRecordsTheOutcomeAndCancels() {
        seedApprovedPsychologist("psi@exemplo.com")
        seedLinkedPatient("carlos@exemplo.com", "Carlos Lima")
        val psi = idTokenFor("psi@exemplo.com")
        // Yesterday's sessions have all started, whatever the hour.
        val day = today.minusDays(1)
        launchApp().use {
            signInAndOpen(ProfessionalTab.APPOINTMENTS)
            // Moves the agenda to the month that holds yesterday.
            composeRule.showAgendaMonthOf(at(day, 0))
            composeRule.tap("Agendar com Carlos Lima")
            composeRule.fill("Dia (dd/mm/aaaa)", dayText(day))
            // 00:00 with the default 50 minutes shows as 00:00 – 00:50.
            composeRule.fill("Horário (hh:mm)", "00:00")
            composeRule.tap("Confirmar", scroll = false)
            composeRule.waitForText("Sessão agendada com sucesso.")
            composeRule.waitForText("00:00 – 00:50")

            // Opens the menu of the only session by its content description.
            composeRule.onNodeWithContentDescription("Opções da sessão de Carlos Lima").performScrollTo().performClick()
            composeRule.tap("Reagendar", scroll = false)
            composeRule.fill("Dia (dd/mm/aaaa)", dayText(day))
            composeRule.fill("Horário (hh:mm)", "01:00")
            composeRule.tap("Confirmar", scroll = false)
            composeRule.waitForText("01:00 – 01:50")

            composeRule.onNodeWithContentDescription("Opções da sessão de Carlos Lima").performScrollTo().performClick()
            composeRule.tap("Observação privada", scroll = false)
            // Writes into the note dialog's field.
            composeRule.fillInPlace("Visível só para você", "Trazer o diário")
            composeRule.tap("Salvar observação", scroll = false)
            composeRule.waitForText("Observação privada atualizada.")
            // The outcome dialog starts from the note the card shows, once the list has reloaded.
            composeRule.tap("Ver detalhes")
            composeRule.waitForText("Observação privada: Trazer o diário")

            composeRule.tap("Registrar resultado")
            // Pago is stored as paymentStatus PAID, which is checked at the end.
            composeRule.tap("Pago", scroll = false)
            composeRule.tap("Registrar", scroll = false)
            composeRule.waitForText("Sessão marcada como realizada e enviada ao Financeiro.")
            composeRule.waitForText("Sessão finalizada")
            // Offered once the session is finished; it books tomorrow at 10:00, which is always in
            // the future.
            composeRule.tap("Marcar próxima sessão", scroll = false)
            composeRule.fillInPlace("Dia da próxima sessão", dayText(today.plusDays(1)))
            composeRule.fillInPlace("Horário", "10:00")
            composeRule.tap("Confirmar", scroll = false)
            composeRule.waitForText("Sessão agendada com sucesso.")
            // Waits until the backend holds both the finished session and the new one before
            // adding a third.
            composeRule.waitUntil(10_000) { appointments(psi).length() == 2 }

            composeRule.tap("Agendar com Carlos Lima")
            composeRule.fill("Dia (dd/mm/aaaa)", dayText(day))
            composeRule.fill("Horário (hh:mm)", "02:00")
            composeRule.tap("Confirmar", scroll = false)
            composeRule.waitForText("02:00 – 02:50")
            // Sorted by start: 01:00 (done), then 02:00.
            composeRule.onAllNodesWithContentDescription("Opções da sessão de Carlos Lima")[1].performScrollTo().performClick()
            composeRule.tap("Cancelar sessão", scroll = false)
            composeRule.fillInPlace("Motivo do cancelamento", "Imprevisto")
            // The dialog's button with the same label confirms the cancellation.
            composeRule.tap("Cancelar sessão", scroll = false)
            composeRule.waitForText("Sessão cancelada.")
        }
        val sessions = appointments(psi).let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
        // The rescheduled session is found at 01:00; no session is left at 00:00.
        val first = sessions.single { it.getLong("startsAt") == at(day, 1) }
        assertEquals("COMPLETED", first.getString("status"))
        assertEquals("PAID", first.getString("paymentStatus"))
        assertEquals("Trazer o diário", first.getString("professionalNote"))
        assertEquals("CANCELLED", sessions.single { it.getLong("startsAt") == at(day, 2) }.getString("status"))
        // Tomorrow's 10:00 session is still scheduled.
        assertTrue(sessions.any { it.getString("status") == "SCHEDULED" && it.getLong("startsAt") > System.currentTimeMillis() })
    }

    @Test
    fun aPartialPaymentAsksTheAmountReceivedThenTheFinishedSessionOpensItsFinance() {
        seedApprovedPsychologist("psi@exemplo.com")
        val patient = seedLinkedPatient("carlos@exemplo.com", "Carlos Lima")
        // The session started five minutes ago, so its outcome can be recorded.
        val startsAt = System.currentTimeMillis() - 5 * 60_000L
        val id = confirmedSession(idTokenFor("psi@exemplo.com"), patient, idTokenFor("carlos@exemplo.com"), startsAt)
        launchApp().use {
            signInAndOpen(ProfessionalTab.APPOINTMENTS)
            composeRule.showAgendaMonthOf(startsAt)
            composeRule.tap("Registrar resultado")
            composeRule.tap("Parcial", scroll = false)
            composeRule.tap("Registrar", scroll = false)
            // Choosing Parcial without an amount makes the dialog ask for one.
            composeRule.waitForText("Informe o valor recebido, como 80,00.")
            // 80,00 reais is stored as 8,000 cents.
            composeRule.fillInPlace("Valor recebido (R$)", "80,00")
            composeRule.tap("Registrar", scroll = false)
            // After the second Registrar, the finished session offers its finance view.
            composeRule.tap("Registrar pagamento no financeiro", scroll = false)
            composeRule.waitForText("Financeiro da sessão")
        }
        val record = BackendStandIn.data.financeRecords.getValue(id)
        assertEquals("PARTIAL", record.status)
        assertEquals(8_000L, record.amountReceivedCents)
    }

    @Test
    fun requestsAreApprovedOrRefusedAndTheWaitlistGetsAnOfferWithdrawnThenClosed() {
        seedApprovedPsychologist("psi@exemplo.com")
        seedLinkedPatient("carlos@exemplo.com", "Carlos Lima")
        seedLinkedPatient("ana@exemplo.com", "Ana Reis")
        val psi = idTokenFor("psi@exemplo.com")
        val carlos = idTokenFor("carlos@exemplo.com")
        val ana = idTokenFor("ana@exemplo.com")
        // Opens every weekday from 0 to 1,440 minutes, with 50-minute slots and two hours' minimum
        // advance. Tomorrow at 10:00 is at least ten hours away whatever the time now, so both
        // requests pass the advance rule.
        backendCall(psi, "PUT", "/v1/telehealth/availability", JSONObject()
            .put("weekdays", org.json.JSONArray(listOf(1, 2, 3, 4, 5, 6, 7))).put("startMinutes", 0).put("endMinutes", 24 * 60)
            .put("durationMinutes", 50).put("minimumAdvanceHours", 2).put("cancellationNoticeHours", 2))
        val tomorrow = today.plusDays(1)
        // Carlos asks for tomorrow at 10:00 and Ana for 14:00; each note tells their cards apart.
        backendCall(carlos, "POST", "/v1/telehealth/requests", JSONObject()
            .put("requestedStartAt", at(tomorrow, 10)).put("durationMinutes", 50).put("note", "Prefiro manhã"))
        backendCall(ana, "POST", "/v1/telehealth/requests", JSONObject()
            .put("requestedStartAt", at(tomorrow, 14)).put("durationMinutes", 50).put("note", "Pode ser à tarde"))
        // The waitlist entry's note is its preferences, which the final status map relies on.
        backendCall(carlos, "POST", "/v1/telehealth/waitlist", JSONObject().put("preferences", "Terças à tarde"))
        launchApp().use {
            signInAndOpen(ProfessionalTab.APPOINTMENTS)
            composeRule.waitForText("Mensagem: Prefiro manhã")
            composeRule.waitForText("Mensagem: Pode ser à tarde")
            // Carlos's request, whichever load ordered the list last.
            composeRule.onNode(hasText("Aprovar") and hasClickAction() and hasAnySibling(hasText("Mensagem: Prefiro manhã")))
                .performScrollTo().performClick()
            composeRule.waitForText("Agendamento confirmado.")
            // The approved request leaves the pending list.
            composeRule.waitUntilGone("Mensagem: Prefiro manhã")
            // Only Ana's request is left, so this Recusar is hers.
            composeRule.tap("Recusar")
            composeRule.waitForText("Agendamento recusado.")
            composeRule.waitUntilGone("Mensagem: Pode ser à tarde")

            composeRule.waitForText("Preferências: Terças à tarde")
            // Offers tomorrow at 16:00 to Carlos's waitlist entry.
            composeRule.tap("Oferecer horário")
            composeRule.fill("Dia (dd/mm/aaaa)", dayText(tomorrow))
            composeRule.fill("Horário (hh:mm)", "16:00")
            composeRule.fill("Mensagem ao paciente (opcional)", "Surgiu uma vaga")
            composeRule.tap("Confirmar", scroll = false)
            composeRule.waitForText("Horário oferecido. Aguardando resposta do paciente.")
            composeRule.tap("Retirar oferta")
            composeRule.waitForText("Oferta retirada. O paciente permanece na lista de espera.")
            // The card shows the withdrawal once the list has reloaded; the close's own reload is
            // dropped while that one runs.
            composeRule.waitUntilGone("Retirar oferta")
            composeRule.waitForText("Oferecer horário")
            // Closes the entry, which leaves the waitlist empty.
            composeRule.tap("Marcar como contatado")
            composeRule.waitForText("Paciente marcado como contatado.")
            composeRule.waitForText("Ninguém na lista de espera.")
        }
        val requests = backendCall(psi, "GET", "/v1/telehealth/requests").getJSONArray("requests")
        // Maps each request's note to its status.
        val statuses = (0 until requests.length()).map { requests.getJSONObject(it) }.associate { it.getString("note") to it.getString("status") }
        assertEquals(mapOf("Prefiro manhã" to "APPROVED", "Pode ser à tarde" to "REJECTED", "Terças à tarde" to "CLOSED"), statuses)
        // Only the approved request became an appointment; the withdrawn offer left none.
        val session = appointments(psi).getJSONObject(0)
        assertEquals(at(tomorrow, 10) to "CONFIRMED", session.getLong("startsAt") to session.getString("status"))
    }

    @Test
    fun availabilityIsSavedAndItsBlockedDateMarksTheCalendar() {
        seedApprovedPsychologist("psi@exemplo.com")
        val psi = idTokenFor("psi@exemplo.com")
        launchApp().use {
            signInAndOpen(ProfessionalTab.APPOINTMENTS)
            // Toggles Saturday; the saved weekdays are checked below.
            composeRule.tap("Sáb")
            composeRule.fill("Início (hh:mm)", "09:00")
            // 17h is not in hh:mm form, so saving is refused.
            composeRule.fill("Fim (hh:mm)", "17h")
            composeRule.tap("Salvar disponibilidade")
            composeRule.waitForText("Revise os horários e os números informados.")
            composeRule.fill("Fim (hh:mm)", "17:00")
            composeRule.fill("Duração da sessão (min)", "45")
            composeRule.fill("Datas bloqueadas (aaaa-mm-dd, separadas por vírgula)", today.toString())
            composeRule.fill("Antecedência mínima para agendar (horas)", "12")
            composeRule.fill("Aviso mínimo para cancelar (horas)", "24")
            composeRule.tap("Salvar disponibilidade")
            composeRule.waitForText("Disponibilidade salva e confirmada.")
            val todayCell = today.format(DateTimeFormatter.ofPattern("dd 'de' MMMM yyyy", Locale.forLanguageTag("pt-BR")))
            composeRule.waitUntil(10_000) {
                // The custom matcher reads the node's state description, falls back to an empty
                // string on nodes without one, and looks for Bloqueado.
                composeRule.onAllNodes(hasContentDescription(todayCell) and SemanticsMatcher("blocked") {
                    it.config.getOrElse(SemanticsProperties.StateDescription) { "" }.contains("Bloqueado")
                }).fetchSemanticsNodes().isNotEmpty()
            }
        }
        val saved = backendCall(psi, "GET", "/v1/telehealth/availability").getJSONObject("availability")
        assertEquals("[1,2,3,4,5,6]", saved.getJSONArray("weekdays").toString())
        // 09:00 is 540 minutes and 17:00 is 1,020.
        assertEquals(listOf(540, 1020, 45, 12, 24), listOf("startMinutes", "endMinutes", "durationMinutes", "minimumAdvanceHours", "cancellationNoticeHours").map(saved::getInt))
        assertEquals("[\"$today\"]", saved.getJSONArray("blockedDates").toString())
    }

    @Test
    fun lateToleranceThenEndByAbsenceThenTheAbsenceMessageIsReviewed() {
        seedApprovedPsychologist("psi@exemplo.com")
        val patient = seedLinkedPatient("carlos@exemplo.com", "Carlos Lima")
        val psi = idTokenFor("psi@exemplo.com")
        val carlos = idTokenFor("carlos@exemplo.com")
        // The session started 30 minutes ago, so a 25-minute tolerance makes it late.
        val startsAt = System.currentTimeMillis() - 30 * 60_000L
        val session = confirmedSession(psi, patient, carlos, startsAt)
        launchApp().use {
            signInAndOpen(ProfessionalTab.APPOINTMENTS)
            composeRule.showAgendaMonthOf(startsAt)
            // 150 is outside the 0 to 120 range and is refused.
            composeRule.fill("Minutos de tolerância (0 a 120)", "150")
            composeRule.tap("Salvar tolerância")
            composeRule.waitForText("Informe de 0 a 120 minutos.")
            composeRule.fill("Minutos de tolerância (0 a 120)", "25")
            composeRule.tap("Salvar tolerância")
            composeRule.waitForText("Tolerância de atraso salva.")

            composeRule.waitForText("Em atraso")
            composeRule.tap("Encerrar por ausência")
            // Confirms in the dialog.
            composeRule.tap("Encerrar sessão", scroll = false)
            composeRule.waitForText("Sessão encerrada por ausência.")
            composeRule.waitForText("Encerrada por ausência")

            // The patient sends the absence message through the backend, and the agenda is then
            // reloaded to show it.
            backendCall(carlos, "POST", "/v1/telehealth/appointments/$session/absence-message", JSONObject().put("message", "Fiquei sem internet"))
            composeRule.tap("Atualizar agenda")
            composeRule.tap("Ver detalhes")
            composeRule.waitForText("Mensagem do paciente: Fiquei sem internet")
            composeRule.tap("Marcar mensagem como analisada")
            composeRule.waitForText("Mensagem analisada.")
            // Lateness stops counting once the session has ended.
            assertEquals(0, composeRule.onAllNodesWithText("Atraso:", substring = true).fetchSemanticsNodes().size)
        }
        // The tolerance is stored on the backend.
        assertEquals(25, backendCall(psi, "GET", "/v1/telehealth/session-settings").getInt("lateToleranceMinutes"))
        val logistics = backendCall(psi, "GET", "/v1/telehealth/appointments/$session/logistics").getJSONObject("logistics")
        // The ended session counts as NO_SHOW, and its justification as REVIEWED.
        assertEquals("NO_SHOW" to "REVIEWED", logistics.getString("canonicalStatus") to logistics.getString("absenceJustificationStatus"))
    }
}
