/*
 * Drives the patient's self-care screens through MainActivity. signInPatient seeds an account,
 * lets the caller seed data before launch, starts the activity and waits for the greeting. The
 * tests then fill fields, tap labels and wait for messages, and they check results in Firestore
 * documents read back through userDocs, the shared summary, PatientSessionPreparationStore,
 * ReminderScheduler and WorkManager's test driver. failFirestoreWrites switches cloud writes to
 * failing until its failing flag is cleared, which is how the retry and restore paths are reached.
 * The scenario kept by signInPatient is closed after each test. The two closing tests call
 * EvolutionPanoramaData directly with a fixed clock.
 */
package br.com.pelbevel.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import br.com.pelbevel.app.backend.BackendStandIn
import br.com.pelbevel.app.backend.newAppointment
import com.google.firebase.firestore.FirebaseFirestore
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.ZonedDateTime

/** The patient self-care jobs through MainActivity's screens against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class SelfCareJobsTest {
    private val composeRule = createAppComposeRule()

    /**
     * AppHostRule wraps the compose rule, so it is set up first and torn down last.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHostRule()).around(composeRule)

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Stays null until signInPatient launches the app.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Closes the activity, so that its composition does not outlive the test. */
    @After
    fun closeActivity() {
        // The safe call lets tests that never launched the activity pass through teardown.
        scenario?.close()
    }

    /**
     * Reads users/<uid>/<collection>; result is read without waiting, so the Firestore task must
     * already be complete.
     */
    private fun userDocs(uid: String, collection: String) =
        FirebaseFirestore.getInstance().collection("users").document(uid).collection(collection).get().result.documents

    /**
     * before runs after the account exists but before launch, so whatever it seeds is already
     * there on the first screen.
     */
    private fun signInPatient(before: (LocalUser) -> Unit = {}): LocalUser {
        val user = seedAccount("paula@exemplo.com")
        before(user)
        scenario = launchApp()
        composeRule.signIn("paula@exemplo.com")
        composeRule.waitForText("Olá, Paula Souza.")
        return user
    }

    /**
     * The saves suspend, so they run under runBlocking; !! fails the test if no repository can be
     * created.
     */
    private fun seedCheckIns(user: LocalUser, vararg items: CheckIn) = runBlocking {
        val repository = FirebaseCloudRepository.createOrNull(context)!!
        items.forEach { repository.saveCheckIn(user.id, it) }
    }

    /** Links the patient to a psychologist who may read the summary, as an accepted link leaves it. */
    private fun linkPsychologist(user: LocalUser) {
        // The share document is keyed by the patient id, and shareSummary is true so that a
        // summary may be shared.
        FirebaseFirestore.getInstance().collection("shares").document(user.id).set(
            mapOf("patientId" to user.id, "professionalId" to "psi-1", "shareSummary" to true, "professionalDisplayName" to "Dra. Ana"),
        ).result
    }

    private fun ComposeTestRule.score(label: String, value: Float) {
        // The slider is set through its SetProgress semantics action, whose lambda is invoked with
        // the score.
        onNodeWithContentDescription(label).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
    }

    @Test
    fun checkInSavedWithItsReflectionAndSyncRetriedAfterAFailure() {
        val user = signInPatient()
        composeRule.score("Humor", 8f)
        composeRule.score("Ansiedade", 7f)
        composeRule.fill("Como foi o dia?", "Dia corrido no trabalho")
        composeRule.fill("Pequena ação", "Caminhar dez minutos")
        composeRule.tap("Salvar check-in")
        composeRule.waitForText("✓ Registro salvo")
        composeRule.waitForText("Hoje você registrou humor 8/10, ansiedade 7/10")
        composeRule.waitForText("Salvo e sincronizado com segurança.")
        // The reflection is filled in after the save, so the wait polls until the only check-in
        // has a non-empty one.
        composeRule.waitUntil { userDocs(user.id, "checkIns").singleOrNull()?.getString("reflection").orEmpty().isNotEmpty() }
        assertEquals("Caminhar dez minutos", userDocs(user.id, "checkIns").single().getString("smallAction"))

        // From here on, cloud writes fail, so the next check-in stays on the device.
        val offline = failFirestoreWrites()
        composeRule.fill("Como foi o dia?", "Sem internet")
        composeRule.tap("Salvar check-in")
        composeRule.waitForText("Salvo no aparelho, mas a reflexão ainda não foi sincronizada.")
        // Writes succeed again, so the retry button can push the pending check-in.
        offline.failing = false
        composeRule.tap("Tentar sincronizar novamente")
        composeRule.waitForText("Registros recentes sincronizados com segurança.")
        // Two documents: the first check-in and the one that was retried.
        assertEquals(2, userDocs(user.id, "checkIns").size)
    }

    @Test
    fun checkInEditedRetriedFromTheHistoryAndDeleted() {
        // One seeded check-in gives the history a single entry to edit and delete.
        val user = signInPatient {
            seedCheckIns(it, CheckIn(mood = 6, anxiety = 4, energy = 5, note = "Primeiro registro", smallAction = "", reflection = ""))
        }
        composeRule.tap(AppTab.DIARY.label, scroll = false)
        // Writes fail before the edit, so the edit is kept only on the device at first.
        val offline = failFirestoreWrites()
        composeRule.tap("Editar")
        composeRule.score("Humor", 3f)
        composeRule.fill("Como foi o dia?", "Registro corrigido")
        composeRule.tap("Salvar alteração")
        composeRule.waitForText("Alteração salva no aparelho, mas ainda não sincronizada.")
        offline.failing = false
        composeRule.tap("Tentar sincronizar novamente")
        composeRule.waitForText("Registros recentes sincronizados com segurança.")
        // single shows the retried edit updated the same document rather than adding another one.
        val saved = userDocs(user.id, "checkIns").single()
        assertEquals("Registro corrigido", saved.getString("note"))
        // Firestore returns whole numbers as Long, hence 3L.
        assertEquals(3L, saved.getLong("mood"))

        composeRule.tap("Excluir")
        composeRule.tap("Excluir registro", scroll = false)
        composeRule.waitForText("Registro excluído do aparelho e da nuvem.")
        composeRule.waitForText("Nenhum check-in registrado ainda.")
        // Deletion removes the cloud document too.
        assertTrue(userDocs(user.id, "checkIns").isEmpty())
    }

    @Test
    fun goalAddedThenMarkedDoneAndUndone() {
        val user = signInPatient()
        composeRule.tap(AppTab.GOALS.label, scroll = false)
        composeRule.fill("Nova meta", "Beber mais água")
        composeRule.tap("Adicionar meta")
        // Tapping the goal's title toggles it, and assertIsOn reads its toggle state.
        composeRule.tap("Beber mais água")
        composeRule.onNode(hasText("Beber mais água")).assertIsOn()
        // The cloud flag is polled, since the goal is written after the tap.
        composeRule.waitUntil { userDocs(user.id, "goals").singleOrNull()?.getBoolean("completed") == true }
        composeRule.tap("Beber mais água")
        composeRule.onNode(hasText("Beber mais água")).assertIsOff()
        composeRule.waitUntil { userDocs(user.id, "goals").single().getBoolean("completed") == false }
    }

    @Test
    fun evolutionShowsTheLastThirtyDays() {
        // One day in milliseconds.
        val day = 24 * 3_600_000L
        val now = System.currentTimeMillis()
        // Check-ins 1, 3 and 40 days old: the 40-day one falls outside the 30-day window.
        signInPatient { user ->
            seedCheckIns(
                user,
                CheckIn(createdAt = now - day, mood = 6, anxiety = 5, energy = 4, note = "", smallAction = "", reflection = ""),
                CheckIn(createdAt = now - 3 * day, mood = 8, anxiety = 5, energy = 4, note = "", smallAction = "", reflection = ""),
                CheckIn(createdAt = now - 40 * day, mood = 1, anxiety = 5, energy = 4, note = "", smallAction = "", reflection = ""),
            )
            runBlocking {
                val repository = FirebaseCloudRepository.createOrNull(context)!!
                repository.saveGoal(user.id, Goal(title = "Dormir melhor"))
                repository.saveGoal(user.id, Goal(title = "Ler mais", completed = true))
            }
            // A COMPLETED appointment two days ago gives the count of finished sessions.
            BackendStandIn.data.newAppointment("psi-1", user.id, now - 2 * day, 50, "", "COMPLETED")
        }
        composeRule.tap(AppTab.EVOLUTION.label, scroll = false)
        composeRule.waitForText("Sessões concluídas: 1")
        composeRule.waitForText("Dias com registro: 2")
        composeRule.waitForText("Metas ativas: 1")
        // Only the two recent moods count: (6 + 8) / 2 = 7,0, with a decimal comma.
        composeRule.waitForText("Humor: 7,0/10")
        // No seeded check-in sets tension, so the indicator shows no records.
        composeRule.waitForText("Tensão: Sem registros")
    }

    @Test
    fun assistantRepliesAndTheChatIsCleared() {
        signInPatient()
        composeRule.fill("Mensagem ao assistente", "Estou nervosa com a semana")
        composeRule.tap("Enviar")
        // The reply opens by repeating the patient's message in quotes.
        composeRule.waitForText("Assistente: Você comentou: “Estou nervosa com a semana”.")
        composeRule.tap("Limpar conversa")
        // After clearing, no node holding the patient's line is left.
        composeRule.waitUntil { composeRule.onAllNodesWithText("Você: Estou nervosa", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun sessionSummaryPreparedEditedAndSharedWithTheLinkedPsychologist() {
        val user = signInPatient {
            seedCheckIns(it, CheckIn(mood = 6, anxiety = 4, energy = 5, note = "Conversa difícil", smallAction = "", reflection = ""))
            linkPsychologist(it)
        }
        composeRule.tap(AppTab.DIARY.label, scroll = false)
        composeRule.tap("Preparar resumo")
        composeRule.waitForText("Resumo para a sessão — Paula")
        // Trailing spaces are typed here; the stored summary at the end has them trimmed.
        composeRule.fill("Resumo", "Quero falar sobre a conversa difícil.  ")
        composeRule.tap("Compartilhar com meu psicólogo(a)")
        composeRule.waitForText("Resumo disponibilizado ao profissional autorizado.")
        val shared = FirebaseFirestore.getInstance().collection("sharedSummaries").document(user.id).get().result
        assertEquals("Quero falar sobre a conversa difícil.", shared.getString("summary"))
    }

    @Test
    fun topicsAndNoteKeptForTheNextSession() {
        val startsAt = System.currentTimeMillis() + 2 * 24 * 3_600_000L
        // Assigned inside the before lambda, once the appointment exists.
        var sessionId = ""
        val user = signInPatient {
            linkPsychologist(it)
            sessionId = BackendStandIn.data.newAppointment("psi-1", it.id, startsAt, 50, "", "SCHEDULED").id
        }
        // A phone set to another zone than the agenda's still shows the session's own date and hour.
        val deviceZone = TimeZone.getDefault()
        // Moves the default zone to Tokyo so that the device zone differs from the agenda's.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            composeRule.tap(AppTab.DIARY.label, scroll = false)
            // The expected text comes from sessionDateTimeText with the same pattern, so both
            // sides format the same instant.
            composeRule.waitForText("Sessão de " + sessionDateTimeText(startsAt, "dd/MM/yyyy 'às' HH:mm"))
        } finally {
            // Restored in finally so that later tests run in the original zone.
            TimeZone.setDefault(deviceZone)
        }
        // "trabalho" is typed twice but stored once, giving a set of two topics.
        composeRule.fill("Assuntos (separados por vírgula)", "trabalho, sono, trabalho")
        composeRule.fill("Anotação para a sessão", "Contar da viagem")
        composeRule.tap("Salvar preparação")
        composeRule.waitForText("Preparação salva em")
        val saved = PatientSessionPreparationStore.load(context, user.id, sessionId)!!
        assertEquals(setOf("trabalho", "sono"), saved.topics)
        assertEquals("Contar da viagem", saved.note)
    }

    @Test
    fun dailyReminderScheduledAtTheChosenHourNotifiesAndTurnsOff() {
        val user = signInPatient()
        // Grants the notification permission through Robolectric, so the worker can post its
        // notification.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        composeRule.tap(AppTab.PROFILE.label, scroll = false)
        composeRule.tap("Lembrar todos os dias")
        composeRule.tap("+1 h")
        composeRule.waitForText("às 20:00")
        assertEquals(20, ReminderScheduler.hour(context, user.id))
        val workManager = WorkManager.getInstance(context)
        // The reminder is unique work named after the user id, and exactly one entry is expected.
        val work = workManager.getWorkInfosForUniqueWork("daily-checkin-${user.id}").get().single()
        // Marks the initial delay as met so the test driver runs the worker now instead of at
        // 20:00.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(work.id)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notifications.any { shadowOf(it).contentTitle == "Seu check-in de hoje" })

        // A second tap on the same switch turns the reminder off and cancels the unique work.
        composeRule.tap("Lembrar todos os dias")
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfoById(work.id).get()!!.state)
    }

    @Test
    fun evolutionPanoramaKeepsThirtyInclusiveDaysCountsSaoPauloDatesAndSkipsScoresOutOfRange() {
        val zone = EvolutionPanoramaData.zone
        // A fixed now in the panorama's own zone keeps the window edges and calendar dates fixed.
        val now = ZonedDateTime.of(2025, 3, 31, 12, 0, 0, 0, zone).toInstant().toEpochMilli()
        val lateNight = ZonedDateTime.of(2025, 3, 29, 23, 0, 0, 0, zone).toInstant().toEpochMilli()
        // Thirty days in milliseconds.
        val window = 30 * 24 * 3_600_000L
        fun checkIn(at: Long, mood: Int) = CheckIn(createdAt = at, mood = mood, anxiety = 0, energy = 5, note = "", smallAction = "", reflection = "")
        // Each session gets a start one millisecond before its end; only endsAt and status vary.
        fun session(id: String, status: String, endsAt: Long) = TelehealthAppointment(id, "p", startsAt = endsAt - 1, endsAt = endsAt, meetingUrl = "", status = status)
        // now - window sits exactly on the window's edge and is kept, while now - window - 1 is
        // one millisecond outside and is dropped.
        val snapshot = EvolutionPanoramaData.snapshot(
            records = listOf(checkIn(now - window, 4), checkIn(now - window - 1, 10), checkIn(lateNight, 8), checkIn(lateNight + 2 * 3_600_000L, 0)),
            sessions = listOf(session("a", "COMPLETED", now), session("a", "COMPLETED", now), session("b", "CANCELLED", now), session("c", "COMPLETED", now - window - 1)),
            goals = listOf(Goal(title = "Dormir melhor"), Goal(title = "Ler mais", completed = true)),
            now = now,
        )
        // Three of the four records are kept: the edge one and both late-night ones.
        assertEquals(3, snapshot.records.size)
        // 1 March (the window's first instant), 29 March 23:00 and 30 March 01:00.
        assertEquals(3, snapshot.activeDays)
        // The 0 is outside 1..10 and counts as missing.
        assertEquals("6,0/10", EvolutionPanoramaData.label(snapshot.average(EvolutionIndicator.HUMOR)))
        // Every anxiety is 0, outside 1..10, so no value is left and the average is null.
        assertNull(snapshot.average(EvolutionIndicator.ANXIETY))
        assertEquals(1, snapshot.completedSessions)
        // Only the goal that is not completed counts as active.
        assertEquals(1, snapshot.activeGoals)
    }

    @Test
    fun failedCloudDeletionPutsTheCheckInBack() {
        signInPatient {
            seedCheckIns(it, CheckIn(mood = 6, anxiety = 4, energy = 5, note = "Registro a manter", smallAction = "", reflection = ""))
        }
        composeRule.tap(AppTab.DIARY.label, scroll = false)
        // Writes fail for the rest of the test, so the cloud deletion fails.
        failFirestoreWrites()
        composeRule.tap("Excluir")
        composeRule.tap("Excluir registro", scroll = false)
        composeRule.waitForText("Não foi possível excluir na nuvem; o registro foi restaurado no aparelho.")
        // The restored check-in is back in the history.
        composeRule.waitForText("Registro a manter")
    }

    @Test
    fun withoutTheBackendTheReflectionTheSummaryAndTheChatAnswerLocally() {
        signInPatient {
            seedCheckIns(it, CheckIn(mood = 6, anxiety = 4, energy = 5, note = "Conversa difícil", smallAction = "", reflection = ""))
        }
        // With the backend stopped, every later answer has to come from the app itself.
        BackendStandIn.stop()
        composeRule.fill("Como foi o dia?", "Hoje eu quero morrer")
        composeRule.tap("Salvar check-in")
        // A note with a crisis phrase brings up the CVV line even with no backend.
        composeRule.waitForText("No Brasil, CVV 188")
        composeRule.fill("Mensagem ao assistente", "Tenho uma decisão a tomar")
        composeRule.tap("Enviar")
        composeRule.waitForText("Assistente: Podemos organizar a decisão sem decidir por você.")
        composeRule.tap(AppTab.DIARY.label, scroll = false)
        composeRule.tap("Preparar resumo")
        // Two records: the seeded one plus the check-in saved just above.
        composeRule.waitForText("Resumo dos últimos 2 registros:")
        // Waits for the progress text to go, then checks that the local summary is still on
        // screen.
        composeRule.waitUntil { composeRule.onAllNodesWithText("Preparando o resumo...").fetchSemanticsNodes().isEmpty() }
        composeRule.onNode(hasText("Resumo dos últimos 2 registros:", substring = true)).assertExists()
    }
}
