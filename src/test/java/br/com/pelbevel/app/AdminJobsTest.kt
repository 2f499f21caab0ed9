/*
 * Drives the admin area and the patient feedback and telemetry paths through MainActivity.
 * seedAdmin gives a seeded psychologist both the psychologist and the admin claims. enterAdminArea
 * signs in and opens the panel from the professional Perfil tab, after which tests visit the admin
 * tabs, review psychologist applications and change a feedback's status. Results are checked on
 * screen and by reading Firestore documents, token claims or BackendStandIn.data.events.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.pelbevel.app.backend.BackendStandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** The admin jobs (I1-I4) through MainActivity's screens against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class AdminJobsTest {
    private val composeRule = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHostRule()).around(composeRule)

    private fun document(collection: String, uid: String) =
        FirebaseFirestore.getInstance().collection(collection).document(uid).get().result

    /** An approved psychologist whom the platform also made admin, as the Admin SDK would. */
    private fun seedAdmin() {
        // Seeding as a psychologist creates the application document, which is then marked
        // APPROVED after both claims are set.
        val admin = seedAccount("admin@exemplo.com", UserRole.PSYCHOLOGIST)
        FirebaseAuth.getInstance().setCustomUserClaims(admin.id, mapOf("psychologist" to true, "admin" to true))
        FirebaseFirestore.getInstance().collection("professionalApplications").document(admin.id)
            .update(mapOf("status" to "APPROVED"))
    }

    /**
     * The admin lands in the professional area, so the panel is reached through the professional
     * Perfil tab; the admin header shows that it loaded.
     */
    private fun enterAdminArea() {
        composeRule.signIn("admin@exemplo.com")
        composeRule.waitForText("Olá, Paula Souza.")
        composeRule.tap(ProfessionalTab.PROFILE.label, scroll = false)
        composeRule.tap("Painel administrativo")
        composeRule.waitForText("CONSISTÊNCIA ADMIN")
    }

    /**
     * Patients' bottom bar uses AppTab labels rather than ProfessionalTab ones.
     */
    private fun openPatientProfile(email: String) {
        composeRule.signIn(email)
        composeRule.waitForText("Olá, Paula Souza.")
        composeRule.tap(AppTab.PROFILE.label, scroll = false)
    }

    /**
     * Finds the description field by its label without waiting or scrolling, as fillInPlace does.
     */
    private fun describe(text: String) =
        composeRule.onNode(hasSetTextAction() and hasText("Descrição")).performTextReplacement(text)

    @Test
    fun adminEntersSeesTheSnapshotInEachTabAndLeaves() {
        seedAdmin()
        launchApp().use {
            enterAdminArea()
            composeRule.waitForText("Visão geral")
            composeRule.waitForText("Psicólogos")
            composeRule.tap(AdminTab.USERS.label, scroll = false)
            composeRule.waitForText("admin@exemplo.com")
            composeRule.tap(AdminTab.ACTIVITY.label, scroll = false)
            // The usage section must show once the 7-day range is picked.
            composeRule.tap("7 dias")
            composeRule.waitForText("Uso da Sala Consistência")
            composeRule.tap(AdminTab.SYSTEM.label, scroll = false)
            composeRule.waitForText("Versão do aplicativo")
            // Leaving the panel must bring back the professional tabs, with the admin header gone.
            composeRule.tap("Voltar à área profissional")
            composeRule.waitUntil(10_000) {
                composeRule.onAllNodesWithText(ProfessionalTab.FINANCE.label).fetchSemanticsNodes().isNotEmpty()
            }
            composeRule.onAllNodesWithText("CONSISTÊNCIA ADMIN").assertCountEquals(0)
        }
    }

    @Test
    fun adminApprovesOnePsychologistAndRejectsAnotherWithANote() {
        seedAdmin()
        val ana = seedAccount("ana@exemplo.com", UserRole.PSYCHOLOGIST)
        val bruno = seedAccount("bruno@exemplo.com", UserRole.PSYCHOLOGIST)
        launchApp().use {
            enterAdminArea()
            composeRule.tap(AdminTab.USERS.label, scroll = false)
            composeRule.waitForText("ana@exemplo.com")
            composeRule.waitForText("Solicitado em")
            // No node may contain this CRP fragment while only the list is shown.
            assertEquals(0, composeRule.onAllNodesWithText("CRP 05/05", substring = true).fetchSemanticsNodes().size)
            // Several rows carry an Aprovar button, so the right one is picked by a sibling
            // showing the applicant's e-mail.
            composeRule.onNode(hasClickAction() and hasText("Aprovar") and hasAnySibling(hasText("ana@exemplo.com")))
                .performScrollTo().performClick()
            // The confirmation holds name and CRP on two lines in a single node.
            composeRule.onNode(hasText("Paula Souza\nCRP 05/12345")).assertExists()
            composeRule.tap("Confirmar aprovação", scroll = false)
            // Each decision then shows its entry on screen, and a rejection shows it followed by
            // the note.
            composeRule.waitForText("professional_approved")
            composeRule.onNode(hasClickAction() and hasText("Rejeitar") and hasAnySibling(hasText("bruno@exemplo.com")))
                .performScrollTo().performClick()
            composeRule.onNode(hasSetTextAction() and hasText("Observação (opcional)")).performTextReplacement("CRP não localizado")
            composeRule.tap("Confirmar rejeição", scroll = false)
            composeRule.waitForText("professional_rejected CRP não localizado")
        }
        // Approval sets professionalStatus and the psychologist claim, which is read from a token
        // forced fresh after signing the approved account in; rejection stores the note on the
        // application document.
        assertEquals("APPROVED", document("users", ana.id).getString("professionalStatus"))
        assertEquals("REJECTED", document("users", bruno.id).getString("professionalStatus"))
        assertEquals("CRP não localizado", document("professionalApplications", bruno.id).getString("reviewNote"))
        val auth = FirebaseAuth.getInstance()
        auth.signInWithEmailAndPassword("ana@exemplo.com", TEST_PASSWORD).result
        assertEquals(true, auth.currentUser!!.getIdToken(true).result.claims["psychologist"])
    }

    @Test
    fun patientSendsFeedbackAndTheAdminChangesItsStatus() {
        seedAdmin()
        seedAccount("paula@exemplo.com")
        launchApp().use {
            openPatientProfile("paula@exemplo.com")
            // Patients must not see the admin panel entry.
            composeRule.onAllNodesWithText("Painel administrativo").assertCountEquals(0)
            composeRule.tap("Relatar problema")
            describe("O app fechou ao salvar a meta.")
            composeRule.tap("Enviar", scroll = false)
            composeRule.waitForText("Obrigado! Seu feedback foi enviado.")
            // Signs out on the same activity, so the admin signs in on it.
            composeRule.tap("Sair")
            enterAdminArea()
            composeRule.tap(AdminTab.FEEDBACK.label, scroll = false)
            composeRule.waitForText("O app fechou ao salvar a meta.")
            composeRule.tap("Em análise")
            // The raw status value IN_REVIEW must appear after the choice.
            composeRule.waitForText("IN_REVIEW")
        }
    }

    @Test
    fun serviceCheckShowsTheBackendAvailableAndTheSignInReachesTheProductEvents() {
        val user = seedAccount("paula@exemplo.com")
        launchApp().use {
            openPatientProfile("paula@exemplo.com")
            composeRule.tap("Verificar conexão com o serviço")
            composeRule.waitForText("Serviço disponível")
            // The sign-in sends user_login in the background, so the test polls BackendStandIn's
            // stored events for one with this uid.
            composeRule.waitUntil(10_000) { BackendStandIn.data.events.any { it.uid == user.id && it.name == "user_login" } }
        }
    }

    @Test
    fun feedbackNeedsFiveCharactersAndEachFailureIsShownWhenTheServiceIsDown() {
        seedAccount("paula@exemplo.com")
        launchApp().use {
            openPatientProfile("paula@exemplo.com")
            // Stopping BackendStandIn after sign-in makes both the connection check and the later
            // send fail.
            BackendStandIn.stop()
            composeRule.tap("Verificar conexão com o serviço")
            composeRule.waitForText("Serviço indisponível. Verifique a internet e tente novamente.")
            composeRule.tap("Enviar sugestão")
            // " Bom " is five characters with its spaces but three once trimmed, so the disabled
            // Enviar shows the length is counted after trimming.
            describe(" Bom ")
            composeRule.onNode(hasClickAction() and hasText("Enviar")).assertIsNotEnabled()
            describe("Bom aplicativo")
            composeRule.tap("Enviar", scroll = false)
            composeRule.waitForText("Não foi possível enviar agora. Tente novamente.")
        }
    }

    @Test
    fun productTelemetrySendsOnlyTheAllowedEvents() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        seedAccount("paula@exemplo.com")
        // Logs in through the repository directly, so events carry a signed-in user while no
        // screen is launched.
        runBlocking { FirebaseCloudRepository.createOrNull(context)!!.login("paula@exemplo.com", TEST_PASSWORD) }
        // screen_swiped is recorded first and must never reach the backend; only goal_created may.
        ProductTelemetry.record(context, "screen_swiped")
        ProductTelemetry.record(context, "goal_created")
        // Sends start in the order recorded: once goal_created has arrived, a send of screen_swiped
        // would have started too; both are answered once no send is running.
        composeRule.waitUntil(10_000) {
            // The wait ends once at least one event has arrived and no thread's stack holds
            // AdminPlatformGateway code, so no send is still running when the list is read.
            BackendStandIn.data.events.isNotEmpty() &&
                Thread.getAllStackTraces().values.none { trace -> trace.any { it.className.startsWith(AdminPlatformGateway::class.java.name) } }
        }
        assertEquals(listOf("goal_created"), BackendStandIn.data.events.map { it.name })
    }
}
