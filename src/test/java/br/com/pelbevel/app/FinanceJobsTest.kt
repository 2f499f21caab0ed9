package br.com.pelbevel.app

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.pelbevel.app.backend.BackendStandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.net.HttpURLConnection
import java.net.URL
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** F7: the psychologist's Financeiro tab through MainActivity against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class FinanceJobsTest {
    private val composeRule = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHostRule()).around(composeRule)

    /**
     * An approved psychologist (as the admin approval leaves it) with a linked patient, Ana Lima,
     * whose session value is R$ 150,00 and who has one session on the 1st of this month; the
     * backend stand-in makes its finance record. Returns the patient's id.
     */
    private fun practiceWithOneSession(): String = runBlocking {
        val psychologist = seedAccount("pedro@exemplo.com", UserRole.PSYCHOLOGIST)
        val patient = seedAccount("ana@exemplo.com")
        val db = FirebaseFirestore.getInstance()
        FirebaseAuth.getInstance().setCustomUserClaims(psychologist.id, mapOf("psychologist" to true))
        db.collection("users").document(psychologist.id).update(mapOf("professionalStatus" to "APPROVED", "professionalCode" to "PSI123"))
        db.collection("professionalCodes").document("PSI123").set(mapOf("professionalId" to psychologist.id, "displayName" to "Pedro Lima"))
        db.collection("users").document(patient.id).update(mapOf("name" to "Ana Lima"))
        val repository = FirebaseCloudRepository.createOrNull(ApplicationProvider.getApplicationContext<Context>())!!
        repository.login("ana@exemplo.com", TEST_PASSWORD)
        repository.linkProfessional(patient.id, "Ana Lima", "PSI123", true, true, true)
        repository.logout()
        repository.login("pedro@exemplo.com", TEST_PASSWORD)
        val token = repository.currentIdToken()!!
        call(token, "PUT", "/v1/finance/patients/${patient.id}", JSONObject().put("sessionValueCents", 15000).put("status", "ACTIVE"))
        val startsAt = YearMonth.now(AgendaCalendar.zone).atDay(1).atTime(10, 0).atZone(AgendaCalendar.zone).toInstant().toEpochMilli()
        call(token, "POST", "/v1/telehealth/appointments", JSONObject().put("patientId", patient.id).put("startsAt", startsAt).put("durationMinutes", 50))
        repository.logout()
        patient.id
    }

    private fun call(token: String, method: String, path: String, body: JSONObject) {
        val connection = URL(BuildConfig.BACKEND_BASE_URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }

    private fun openFinanceTab() {
        launchApp()
        composeRule.signIn("pedro@exemplo.com")
        composeRule.tap(ProfessionalTab.FINANCE.label, scroll = false)
        composeRule.waitForText("Sessão de ")
    }

    private fun tapInDialog(text: String) {
        composeRule.onNode(hasClickAction() and hasText(text, substring = true) and hasAnyAncestor(isDialog())).performClick()
    }

    private fun fillInDialog(label: String, value: String) {
        composeRule.onNode(hasSetTextAction() and hasText(label) and hasAnyAncestor(isDialog())).performTextReplacement(value)
    }

    private fun waitGone(text: String) {
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun dashboardPaymentExpenseSettingsPatientAndSessionFinance() {
        val patientId = practiceWithOneSession()
        openFinanceTab()
        composeRule.waitForText("Ana Lima")
        composeRule.waitForText("• A receber")

        composeRule.tap("Registrar recebimento")
        tapInDialog("Ana Lima")
        tapInDialog("Salvar pagamento")
        composeRule.waitForText("Situação financeira atualizada.")
        composeRule.waitForText("• Pago")

        composeRule.tap("Registrar despesa")
        fillInDialog("Descrição", "Aluguel da sala")
        fillInDialog("Categoria", "Aluguel")
        fillInDialog("Valor (R$)", "800,00")
        tapInDialog("Salvar despesa")
        composeRule.waitForText("Despesa registrada.")
        composeRule.waitForText("- R$ 800,00")
        composeRule.waitForText("R$ -650,00")

        composeRule.tap("Pix")
        composeRule.fill("Chave Pix", "pedro@exemplo.com")
        composeRule.tap("Salvar formas de pagamento")
        composeRule.waitForText("Formas de pagamento salvas.")
        val psychologistId = FirebaseAuth.getInstance().currentUser!!.uid
        val settings = BackendStandIn.data.financeSettings.getValue(psychologistId)
        assertEquals("PIX", settings.getJSONArray("paymentMethods").getString(0))
        assertEquals("pedro@exemplo.com", settings.getString("pixKey"))

        composeRule.tap("Financeiro do paciente")
        composeRule.waitForText("Sessões: 1 • pagas: 1 • pendentes: 0")
        composeRule.fill("Valor da sessão (R$)", "180,00")
        composeRule.tap("Salvar valor e status")
        composeRule.waitForText("✓ Valor e status salvos.")
        waitGone("Salvar valor e status")
        assertEquals(18000L, BackendStandIn.data.patientFinance.getValue("$psychologistId/$patientId").sessionValueCents)

        // The movements list scrolls inside the tab: bring the list into view, then its row.
        composeRule.onNode(hasScrollToIndexAction()).performScrollTo()
        composeRule.onNode(hasClickAction() and hasText("Sessão de ", substring = true)).performClick()
        composeRule.waitForText("Valor: R$ 150,00 • Recebido: R$ 150,00")
        tapInDialog("Parcial")
        fillInDialog("Valor recebido (R$)", "50,00")
        tapInDialog("Salvar situação")
        composeRule.waitForText("✓ Situação financeira salva.")
        composeRule.waitForText("Valor: R$ 150,00 • Recebido: R$ 50,00")
        tapInDialog("Fechar")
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
        composeRule.waitForText("Informe o valor recebido, como 80,00.")
        // A partial payment must stay below the session's value: the backend refuses it.
        fillInDialog("Valor recebido (R$)", "150,00")
        tapInDialog("Salvar pagamento")
        composeRule.waitForText("Não foi possível atualizar o pagamento. Tente novamente.")
        fillInDialog("Valor recebido (R$)", "100,00")
        tapInDialog("Salvar pagamento")
        composeRule.waitForText("Situação financeira atualizada.")
        composeRule.waitForText("• Parcial")

        composeRule.tap("Registrar despesa")
        fillInDialog("Descrição", "Supervisão")
        fillInDialog("Valor (R$)", "300,00")
        fillInDialog("Data (dd/mm/aaaa)", "31/02/2026")
        tapInDialog("Salvar despesa")
        composeRule.waitForText("Informe a data no formato dd/mm/aaaa.")
        assertTrue(BackendStandIn.data.expenses.isEmpty())
        composeRule.onNode(hasText("Supervisão") and hasAnyAncestor(isDialog())).assertExists()
    }
}
