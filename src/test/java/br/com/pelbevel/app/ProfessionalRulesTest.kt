/*
 * Exercises the rule objects behind the psychologist's tabs: the day summary and patient rows of
 * ProfessionalPanoramaData, the trend insight of ClinicalPanelEngine, the follow-up text of
 * FollowUpSignalEngine and the retention of ProfessionalPostSessionStore. Every case is built
 * against one fixed day and a clock fixed at 14:00. The helpers turn hours and minute offsets into
 * epoch milliseconds, so each expectation can be traced by plain arithmetic.
 */
package br.com.pelbevel.app

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the psychologist's tabs rest on: the day panorama, the patient rows and filter, the insight and its signal. */
@RunWith(AndroidJUnit4::class)
class ProfessionalRulesTest {
    /**
     * All sessions default to this day, and the rules are judged as if the current time were the
     * 14:00 held in now.
     */
    private val day = LocalDate.of(2026, 3, 10)
    private val now = at(14, 0)

    /**
     * Reads the wall-clock time in AgendaCalendar.zone, so at(9) is 09:00 of day in that zone,
     * expressed as epoch milliseconds.
     */
    private fun at(hour: Int, minute: Int = 0, date: LocalDate = day): Long =
        date.atTime(hour, minute).atZone(AgendaCalendar.zone).toInstant().toEpochMilli()

    /**
     * The patient id is "p" plus the session id. The end is startsAt plus minutes × 60 000 ms, so
     * the default is a 50-minute session and minutes = 0 gives one that ends as it starts.
     */
    private fun session(id: String, startsAt: Long, status: String, minutes: Int = 50) =
        TelehealthAppointment(id, "p$id", startsAt = startsAt, endsAt = startsAt + minutes * 60_000L, meetingUrl = "", status = status)

    /**
     * Counts back from now, so checkIn(0, …) is the newest record and larger minutesAgo values are
     * older.
     */
    private fun checkIn(minutesAgo: Int, mood: Int, anxiety: Int, energy: Int = 5) =
        CheckIn(createdAt = now - minutesAgo * 60_000L, mood = mood, anxiety = anxiety, energy = energy, note = "", smallAction = "", reflection = "")

    /**
     * Every sharing flag is off by default, so a view shares nothing unless a test turns a flag
     * on; the professional id is always "psi".
     */
    private fun view(
        id: String,
        trends: Boolean = false,
        goals: Boolean = false,
        summary: Boolean = false,
        checkIns: List<CheckIn> = emptyList(),
        goalList: List<Goal> = emptyList(),
    ) = ClinicianPatientView(
        LocalUser(id, "Paciente $id", "", 0L),
        SharingAuthorization(id, "psi", shareSummary = summary, shareTrends = trends, shareGoals = goals),
        checkIns, goalList, sessionSummary = "Resumo",
    )

    @Test
    fun dayCountsTodaysHeldSessionsAndTheNextMayBeRunningOrLater() {
        // Starts at 13:30 and ends at 14:20, so it is still running at now.
        val inProgress = session("c", at(13, 30), "CONFIRMED")
        val summary = ProfessionalPanoramaData.day(
            listOf(
                session("a", at(9), "COMPLETED"),
                session("b", at(11), "NO_SHOW"),
                inProgress,
                session("d", at(16), "CONFIRMED"),
                session("d", at(16), "CANCELLED"),
                session("e", at(17), "SCHEDULED"),
                session("f", at(18), "CANCELLED"),
                session("g", at(19), "CONFIRMED", minutes = 0),
                session("h", at(9, date = day.plusDays(1)), "CONFIRMED"),
            ),
            now,
        )
        // The next appointment is the running session c, not the session d at 16:00, so a session
        // that started before now but has not ended still counts as next.
        assertEquals(ProfessionalDaySummary(sessions = 4, completed = 1, upcoming = 1, nextAppointment = inProgress), summary)

        val tomorrow = session("h", at(9, date = day.plusDays(1)), "CONFIRMED")
        // With nothing left today, the next appointment may fall on a later day.
        assertEquals(tomorrow, ProfessionalPanoramaData.day(listOf(session("a", at(9), "COMPLETED"), tomorrow), now).nextAppointment)
        // Only a past, completed session gives no next appointment.
        assertNull(ProfessionalPanoramaData.day(listOf(session("a", at(9), "COMPLETED")), now).nextAppointment)
    }

    @Test
    fun rowsPutSignalsFirstThenTheNewestRecordAndFiltersIgnoreUnsharedData() {
        // Three records 600 to 602 minutes old, each with anxiety 9.
        val anxious = List(3) { checkIn(600 + it, mood = 5, anxiety = 9) }
        val signal = view("a", trends = true, checkIns = anxious)
        val recent = view("d", trends = true, checkIns = listOf(checkIn(5, mood = 7, anxiety = 3)))
        val goals = view("b", goals = true, goalList = listOf(Goal(title = "Ler")))
        // Holds anxious check-ins and a goal but shares neither, so no filter may pick it up
        // through that data.
        val unshared = view("c", checkIns = anxious, goalList = listOf(Goal(title = "Correr")))
        // Five views go in and four rows come out, so the two views with id "a" end as a single
        // row.
        val rows = ProfessionalPanoramaData.rows(listOf(goals, unshared, recent, signal, signal.copy(goals = listOf(Goal(title = "x")))))
        // "a" leads through its signal, "d" follows with a record five minutes old, then "b" and
        // "c", which have no shared records.
        assertEquals(listOf("a", "d", "b", "c"), rows.map { it.patient.profile.id })
        assertEquals(listOf("a"), ProfessionalPanoramaData.filter(rows, ProfessionalPatientFilter.SIGNALS).map { it.patient.profile.id })
        assertEquals(listOf("b"), ProfessionalPanoramaData.filter(rows, ProfessionalPatientFilter.GOALS).map { it.patient.profile.id })
        assertEquals(rows, ProfessionalPanoramaData.filter(rows, ProfessionalPatientFilter.ALL))
    }

    @Test
    fun insightComparesTheLastSevenRecordsWithTheSevenBefore() {
        // The newest seven are 0 to 6 minutes old and the previous seven 100 to 106. Mood goes
        // 4→8, anxiety 3→7 and energy 6→5.
        val recent = List(7) { checkIn(it, mood = 8, anxiety = 7, energy = 5) }
        val previous = List(7) { checkIn(100 + it, mood = 4, anxiety = 3, energy = 6) }
        val rising = ClinicalPanelEngine.create(view("a", trends = true, checkIns = previous + recent))
        // A one-point fall in the energy average is already "em queda".
        assertEquals(listOf("melhora recente", "em alta", "em queda"), listOf(rising.moodDirection, rising.anxietyDirection, rising.energyDirection))
        assertEquals(7, rising.recentCheckInCount)
        // lastRecordAt is the createdAt of checkIn(0), which equals now.
        assertEquals(now, rising.lastRecordAt)

        val same = ClinicalPanelEngine.create(view("a", trends = true, checkIns = previous + recent.map { it.copy(mood = 4, anxiety = 3, energy = 6) }))
        assertEquals(listOf("estável", "estável", "estável"), listOf(same.moodDirection, same.anxietyDirection, same.energyDirection))

        val lowering = ClinicalPanelEngine.create(view("a", trends = true, checkIns = previous.map { it.copy(mood = 8, anxiety = 7) } + recent.map { it.copy(mood = 4, anxiety = 3) }))
        assertEquals(listOf("em queda", "redução recente"), listOf(lowering.moodDirection, lowering.anxietyDirection))

        // With only seven records there is no earlier window to compare against.
        val few = ClinicalPanelEngine.create(view("a", trends = true, checkIns = recent))
        assertEquals("sem comparação", few.moodDirection)
    }

    @Test
    fun insightBriefSpeaksOnlyOfWhatIsShared() {
        // Goals are shared but trends are not. The stored check-ins (mood 2, anxiety 9) must then
        // produce neither an average nor a signal.
        val hidden = ClinicalPanelEngine.create(view("a", goals = true, checkIns = List(3) { checkIn(it, 2, 9) }))
        assertNull(hidden.avgMood)
        assertNull(hidden.followUpSignal)
        assertEquals(
            "Tendências emocionais não foram compartilhadas por este paciente. Não há metas compartilhadas no momento. " +
                "Use esta síntese apenas como apoio à preparação; ela não substitui escuta clínica, avaliação ou registro profissional.",
            hidden.preSessionBrief,
        )
        // Trends and the summary are shared but there are no check-ins, so the brief says so and
        // mentions the summary.
        val shared = ClinicalPanelEngine.create(view("a", trends = true, summary = true))
        assertEquals(
            "Não há registros compartilhados para calcular tendências no momento. " +
                "Há um resumo preparado e explicitamente compartilhado pelo paciente para orientar a conversa. " +
                "Use esta síntese apenas como apoio à preparação; ela não substitui escuta clínica, avaliação ou registro profissional.",
            shared.preSessionBrief,
        )
    }

    @Test
    fun followUpSignalReadsTheThreeNewestAndPutsAnxietyFirst() {
        // Anxiety 9, 8 and 2 give 2 of 3 high. Mood 2 and 3 are low as well, but the anxiety text
        // is the one returned.
        assertEquals(
            "Sinal de acompanhamento: ansiedade alta em 2 dos últimos 3 registros.",
            FollowUpSignalEngine.create(listOf(checkIn(0, 2, 9), checkIn(1, 3, 8), checkIn(2, 6, 2))),
        )
        // Two records give "2 dos últimos 2", so the count is taken over the records that exist.
        assertEquals(
            "Sinal de acompanhamento: humor baixo em 2 dos últimos 2 registros.",
            FollowUpSignalEngine.create(listOf(checkIn(0, 3, 4), checkIn(1, 1, 5))),
        )
        // A single record yields no signal, even with mood 1 and anxiety 10.
        assertNull(FollowUpSignalEngine.create(listOf(checkIn(0, 1, 10))))
        // The three newest (6/2, 6/2, 2/9) hold only one high anxiety. The older 2/9 is outside
        // the window, so the result is null.
        assertNull(FollowUpSignalEngine.create(listOf(checkIn(0, 6, 2), checkIn(1, 6, 2), checkIn(2, 2, 9), checkIn(3, 2, 9))))
    }

    @Test
    fun postSessionNotesKeepTheTwentyNewestPlusThoseOfASessionAndReplaceBySameId() {
        // Notes are kept per professional, here "psi", and per patient, here "p".
        val store = ProfessionalPostSessionStore(ApplicationProvider.getApplicationContext(), "psi")
        // A note tied to a session, and the oldest of all by createdAt.
        store.save("p", ProfessionalPostSessionRecord(appointmentId = "s1", id = "linked", createdAt = 1L))
        // Adds n0 to n21 with createdAt 100 to 121, none tied to a session.
        repeat(22) { store.save("p", ProfessionalPostSessionRecord(id = "n$it", createdAt = 100L + it)) }
        val kept = store.load("p")
        // 21 = the twenty newest unlinked notes (n2 to n21) plus the linked one; n0 and n1 are
        // dropped.
        assertEquals(21, kept.size)
        assertEquals("n21", kept.first().id)
        // The list runs newest first, so the linked note with createdAt 1 comes last.
        assertEquals(listOf("n2", "linked"), kept.takeLast(2).map { it.id })

        // Saving a record with an existing id replaces it, so filtering by n21 still finds one
        // entry, now carrying the new summary.
        store.save("p", kept.first().copy(oneLineSummary = "Revisto", updatedAt = 1_000L))
        assertEquals(listOf("n21" to "Revisto"), store.load("p").filter { it.id == "n21" }.map { it.id to it.oneLineSummary })
    }
}
