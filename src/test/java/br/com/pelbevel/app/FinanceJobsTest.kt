/*
 * Drives the Financeiro tab end to end through the compose UI. A seeded psychologist signs in and
 * records a payment, an expense, payment methods, a patient's session value and a partial session
 * payment. The test checks both the screen texts and BackendStandIn.data to confirm what was
 * saved. The steps inside each test build on one another, so their order matters. The second test
 * checks that refused or invalid input keeps the dialog open with what was typed.
 */
package br.com.pelbevel.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.pelbevel.app.backend.BackendStandIn
import com.google.firebase.auth.FirebaseAuth
import java.time.YearMonth
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** The psychologist's Financeiro tab through MainActivity against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class FinanceJobsTest {
    private val composeRule = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHostRule()).around(composeRule)

    /**
     * An approved psychologist (as the admin approval leaves it) with a linked patient, Ana Lima,
     * whose session value is R$ 150,00 and who has one session on the 1st of this month, booked by
     * the psychologist's app; the backend stand-in makes its finance record. Returns the patient's id.
     */
    private fun practiceWithOneSession(): String {
        seedApprovedPsychologist("pedro@exemplo.com", "Pedro Lima", "PSI123")
        val patient = seedLinkedPatient("ana@exemplo.com", "Ana Lima", "PSI123")
        val token = idTokenFor("pedro@exemplo.com")
        // The value is in cents: 15000 is the R$ 150,00 that later assertions expect for the
        // session.
        backendCall(token, "PUT", "/v1/finance/patients/${patient.id}", JSONObject().put("sessionValueCents", 15000).put("status", "ACTIVE"))
        // 10:00 on the first day of the current month in the agenda zone, so the session falls in
        // the current-month period whatever day the test runs.
        val startsAt = YearMonth.now(AgendaCalendar.zone).atDay(1).atTime(10, 0).atZone(AgendaCalendar.zone).toInstant().toEpochMilli()
        // The session is booked with the psychologist's token.
        backendCall(token, "POST", "/v1/telehealth/appointments", JSONObject().put("patientId", patient.id).put("startsAt", startsAt).put("durationMinutes", 50))
        return patient.id
    }

    private fun openFinanceTab() {
        launchApp()
        composeRule.signIn("pedro@exemplo.com")
        composeRule.tap(ProfessionalTab.FINANCE.label, scroll = false)
        // The tab's content is awaited before any tap or assertion.
        composeRule.waitForText("Sessão de ")
    }

    private fun tapInDialog(text: String) {
        // Only clickable nodes inside a dialog match, so a label with the same text on the screen
        // behind it isn't tapped; substring lets a row match with more text around it.
        composeRule.onNode(hasClickAction() and hasText(text, substring = true) and hasAnyAncestor(isDialog())).performClick()
    }

    @Test
    fun dashboardPaymentExpenseSettingsPatientAndSessionFinance() {
        val patientId = practiceWithOneSession()
        openFinanceTab()
        composeRule.waitForText("Ana Lima")
        // The one session starts unpaid, listed as receivable.
        composeRule.waitForText("• A receber")

        composeRule.tap("Registrar recebimento")
        tapInDialog("Ana Lima")
        tapInDialog("Salvar pagamento")
        composeRule.waitForText("Situação financeira atualizada.")
        composeRule.waitForText("• Pago")

        composeRule.tap("Registrar despesa")
        composeRule.fillInPlace("Descrição", "Aluguel da sala")
        composeRule.fillInPlace("Categoria", "Aluguel")
        composeRule.fillInPlace("Valor (R$)", "800,00")
        tapInDialog("Salvar despesa")
        composeRule.waitForText("Despesa registrada.")
        composeRule.waitForText("- R$ 800,00")
        // The balance is the 150,00 received minus the 800,00 expense, giving -650,00.
        composeRule.waitForText("R$ -650,00")

        composeRule.tap("Pix")
        composeRule.fill("Chave Pix", "pedro@exemplo.com")
        composeRule.tap("Salvar formas de pagamento")
        composeRule.waitForText("Formas de pagamento salvas.")
        // The signed-in uid keys the finance settings and, joined with the patient id, the patient
        // finance entry.
        val psychologistId = FirebaseAuth.getInstance().currentUser!!.uid
        val settings = BackendStandIn.data.financeSettings.getValue(psychologistId)
        assertEquals("PIX", settings.getJSONArray("paymentMethods").getString(0))
        assertEquals("pedro@exemplo.com", settings.getString("pixKey"))

        composeRule.tap("Financeiro do paciente")
        composeRule.waitForText("Sessões: 1 • pagas: 1 • pendentes: 0")
        composeRule.fill("Valor da sessão (R$)", "180,00")
        composeRule.tap("Salvar valor e status")
        composeRule.waitForText("✓ Valor e status salvos.")
        // Waiting for the button to disappear makes sure the save has finished before
        // BackendStandIn.data is read.
        composeRule.waitUntilGone("Salvar valor e status")
        // The typed 180,00 is stored as 18000 cents.
        assertEquals(18000L, BackendStandIn.data.patientFinance.getValue("$psychologistId/$patientId").sessionValueCents)

        composeRule.tap(ProfessionalTab.APPOINTMENTS.label, scroll = false)
        // The session row may be off screen, so it is scrolled into view before the click.
        composeRule.onNodeWithContentDescription("Opções da sessão de Ana Lima").performScrollTo().performClick()
        composeRule.tap("Financeiro da sessão", scroll = false)
        // The session still shows R$ 150,00 after the patient's value became 180,00, so the new
        // value does not reach an existing session; the 150,00 received comes from the payment
        // saved earlier.
        composeRule.waitForText("Valor: R$ 150,00 • Recebido: R$ 150,00")
        tapInDialog("Parcial")
        composeRule.fillInPlace("Valor recebido (R$)", "50,00")
        tapInDialog("Salvar situação")
        composeRule.waitForText("✓ Situação financeira salva.")
        composeRule.waitForText("Valor: R$ 150,00 • Recebido: R$ 50,00")
        tapInDialog("Fechar")
        composeRule.tap(ProfessionalTab.FINANCE.label, scroll = false)
        // Back on Financeiro, the session's status now reads partial.
        composeRule.waitForText("• Parcial")
    }

    @Test
    fun refusedPaymentAndInvalidExpenseKeepTheirDialogsOpenWithTheInput() {
        practiceWithOneSession()
        openFinanceTab()

        composeRule.tap("Registrar recebimento")
        tapInDialog("Ana Lima")
        tapInDialog("Parcial")
        tapInDialog("Salvar pagamento")
        // Choosing Parcial with no value gives this prompt and nothing is saved.
        composeRule.waitForText("Informe o valor recebido, como 80,00.")
        // A partial payment must stay below the session's value: the backend refuses it.
        composeRule.fillInPlace("Valor recebido (R$)", "150,00")
        // 150,00 equals the full value, so it is not below it; the backend refuses it and the
        // dialog stays open for another try.
        tapInDialog("Salvar pagamento")
        composeRule.waitForText("Não foi possível atualizar o pagamento. Tente novamente.")
        composeRule.fillInPlace("Valor recebido (R$)", "100,00")
        tapInDialog("Salvar pagamento")
        composeRule.waitForText("Situação financeira atualizada.")
        composeRule.waitForText("• Parcial")

        composeRule.tap("Registrar despesa")
        composeRule.fillInPlace("Descrição", "Supervisão")
        composeRule.fillInPlace("Valor (R$)", "300,00")
        // There is no 31 February, so the form rejects the date before any call.
        composeRule.fillInPlace("Data (dd/mm/aaaa)", "31/02/2026")
        tapInDialog("Salvar despesa")
        composeRule.waitForText("Informe a data no formato dd/mm/aaaa.")
        // No expense reached BackendStandIn.data, and the typed description is still in the
        // dialog.
        assertTrue(BackendStandIn.data.expenses.isEmpty())
        composeRule.onNode(hasText("Supervisão") and hasAnyAncestor(isDialog())).assertExists()
    }
}
