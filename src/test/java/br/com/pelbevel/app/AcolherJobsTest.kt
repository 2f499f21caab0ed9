/*
 * Exercises the Acolher support matching from both sides. One account drives MainActivity's Perfil
 * tab, while the counterpart acts through backendCall with a token from idTokenFor. A request
 * moves from the form to a volunteer's offer, and from there to acceptance with contacts shared,
 * decline, withdrawal or closure. The tests check each step on screen and through the /v1/acolher
 * endpoints. The last test checks that paging a volunteer's request list neither repeats nor drops
 * a request when the queue shifts between pages.
 */
package br.com.pelbevel.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/**
 * Acolher through MainActivity's Perfil tabs against the stand-ins; the other side of
 * each exchange (the patient or the volunteer) calls the backend stand-in from their own device.
 */
@RunWith(AndroidJUnit4::class)
class AcolherJobsTest {
    private val composeRule = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHostRule()).around(composeRule)

    /**
     * Builds the body the patient's form sends, with every consent flag true; only the conditions
     * text varies, so tests can tell the requests apart.
     */
    private fun form(conditions: String) = JSONObject()
        .put("consent", true).put("adult", true).put("supportDeclaration", true).put("contactConsent", true)
        .put("contact", "11912345678").put("city", "Santos").put("state", "SP")
        .put("conditions", conditions).put("availability", "Noites").put("consentVersion", "acolher-20261004-v1")

    /**
     * Turns the volunteer on with terms and pro bono accepted, which the volunteer's request list
     * and offers need first.
     */
    private fun enableVolunteer(token: String) = backendCall(
        token, "PUT", "/v1/acolher/volunteer",
        JSONObject().put("enabled", true).put("acceptedTerms", true).put("proBono", true),
    )

    private fun offerOnFirst(token: String) {
        // Offers on the first request listed for the volunteer; with none open, getJSONObject(0)
        // throws and the test fails here.
        val id = backendCall(token, "GET", "/v1/acolher/volunteer").getJSONArray("requests").getJSONObject(0).getString("id")
        backendCall(token, "POST", "/v1/acolher/requests/$id/offer", JSONObject())
    }

    /**
     * optJSONObject gives null when the patient has no request, which the withdrawal test relies
     * on.
     */
    private fun myRequest(token: String) = backendCall(token, "GET", "/v1/acolher/me").optJSONObject("request")

    /**
     * Launches, signs in, waits for the tab label to show the home screen loaded, then taps it in
     * the bottom bar without scrolling; professionals pass their own Perfil label.
     */
    private fun openProfile(email: String, tab: String = AppTab.PROFILE.label) {
        launchApp()
        composeRule.signIn(email)
        composeRule.waitForText(tab)
        composeRule.tap(tab, scroll = false)
    }

    @Test
    fun patientAsksForSupportAcceptsTheOfferAndSeesTheContact() {
        seedAccount("ana@exemplo.com")
        seedApprovedPsychologist("psi@exemplo.com")
        // The token is fetched before the app signs in, since idTokenFor signs the shared
        // FirebaseAuth out when it is done.
        val volunteer = idTokenFor("psi@exemplo.com")
        enableVolunteer(volunteer)
        openProfile("ana@exemplo.com")
        composeRule.tap("Pedir apoio")
        // This formatted phone is what the volunteer later sees, character for character.
        composeRule.fill("Contato: telefone com DDD ou e-mail", "(11) 91234-5678")
        composeRule.fill("Sua cidade", "Santos")
        composeRule.fill("Seu estado (UF)", "SP")
        composeRule.fill("Sua condição (o que você tem vivido)", "Ansiedade no trabalho")
        composeRule.fill("Disponibilidade (dias e horários)", "Noites")
        composeRule.tap("Autorizo o uso destes dados para encontrar um psicólogo voluntário.")
        composeRule.tap("Tenho 18 anos ou mais.")
        composeRule.tap("Preciso de apoio porque não consigo custear o atendimento agora.")
        composeRule.tap("Autorizo compartilhar meu contato com o psicólogo cuja oferta eu aceitar.")
        composeRule.tap("Enviar pedido")
        composeRule.waitForText("Pedido recebido. Aguardando um psicólogo voluntário.")

        // The offer is made outside the app, so the patient's screen only shows it after the
        // refresh tap.
        offerOnFirst(volunteer)
        composeRule.tap("Atualizar solicitação")
        composeRule.waitForText("Um psicólogo voluntário se ofereceu para acolher você.")
        composeRule.waitForText("Paula Souza · CRP 05/12345")
        // Accepting releases both contacts: the patient sees the volunteer's phone and e-mail, and
        // the volunteer's active entry holds the patient's contact.
        composeRule.tap("Aceitar e compartilhar meu contato")
        composeRule.waitForText("Telefone: 11987654321")
        composeRule.waitForText("E-mail: psi@exemplo.com")
        val active = backendCall(volunteer, "GET", "/v1/acolher/volunteer").getJSONObject("active")
        assertEquals("(11) 91234-5678", active.getString("contact"))
    }

    @Test
    fun patientDeclinesTheOfferThenWithdraws() {
        seedAccount("ana@exemplo.com")
        seedApprovedPsychologist("psi@exemplo.com")
        val patient = idTokenFor("ana@exemplo.com")
        val volunteer = idTokenFor("psi@exemplo.com")
        // The request is filed through the backend, so the app opens with it in place and the view
        // button leads to it.
        backendCall(patient, "POST", "/v1/acolher/me", form("Luto"))
        enableVolunteer(volunteer)
        offerOnFirst(volunteer)
        openProfile("ana@exemplo.com")
        composeRule.tap("Ver solicitação")
        composeRule.waitForText("Um psicólogo voluntário se ofereceu para acolher você.")
        composeRule.tap("Recusar oferta")
        // Declining puts the request back to waiting and clears the volunteer's active entry.
        composeRule.waitForText("Pedido recebido. Aguardando um psicólogo voluntário.")
        assertTrue(backendCall(volunteer, "GET", "/v1/acolher/volunteer").isNull("active"))

        // Withdrawal needs a second, confirming tap; afterwards /me returns no request.
        composeRule.tap("Desistir da solicitação")
        composeRule.tap("Confirmar desistência")
        composeRule.waitForText("Você não tem uma solicitação ativa.")
        assertEquals(null, myRequest(patient))
    }

    @Test
    fun volunteerEnablesOffersClosesTheContactAndLeaves() {
        seedAccount("ana@exemplo.com")
        seedApprovedPsychologist("psi@exemplo.com")
        val patient = idTokenFor("ana@exemplo.com")
        // The request exists before the volunteer turns on, so it must appear in the list as
        // city/state followed by the conditions.
        backendCall(patient, "POST", "/v1/acolher/me", form("Ansiedade no trabalho"))
        openProfile("psi@exemplo.com", ProfessionalTab.PROFILE.label)
        composeRule.tap("Quero ser voluntário")
        composeRule.waitForText("Santos/SP: Ansiedade no trabalho")
        composeRule.tap("Oferecer acolhimento")
        composeRule.tap("Sim, confirmar")
        composeRule.waitForText("Oferta enviada. Aguardando a resposta da pessoa.")
        // Once offered, the request leaves the open list, and with only one request the list
        // becomes empty.
        composeRule.waitForText("Nenhum pedido aberto no momento.")

        // The patient answers with the offerId from their own request, accepting and authorizing
        // contact.
        val offerId = myRequest(patient)!!.getString("offerId")
        backendCall(
            patient, "POST", "/v1/acolher/me/respond",
            JSONObject().put("offerId", offerId).put("accept", true).put("authorizeContact", true),
        )
        // The volunteer's screen needs the refresh tap to show the released contact, here the
        // phone from form.
        composeRule.tap("Atualizar pedidos")
        composeRule.waitForText("Contato liberado: Paula Souza · 11912345678")
        composeRule.tap("Encerrar contato")
        composeRule.tap("Sim, confirmar")
        // Closing hides the contact and moves the request to CLOSED.
        composeRule.waitUntilGone("Contato liberado")
        assertEquals("CLOSED", myRequest(patient)!!.getString("status"))

        // Leaving volunteering brings back the enable button.
        composeRule.tap("Sair do voluntariado")
        composeRule.tap("Sim, confirmar")
        composeRule.waitForText("Quero ser voluntário")
    }

    @Test
    fun theFormIsCheckedBeforeARequestIsCreated() {
        seedAccount("ana@exemplo.com")
        openProfile("ana@exemplo.com")
        composeRule.tap("Pedir apoio")
        composeRule.fill("Contato: telefone com DDD ou e-mail", "meu telefone")
        composeRule.fill("Sua cidade", "Santos")
        composeRule.fill("Seu estado (UF)", "SP")
        composeRule.fill("Sua condição (o que você tem vivido)", "Insônia")
        composeRule.fill("Disponibilidade (dias e horários)", "Manhãs")
        composeRule.tap("Autorizo o uso destes dados para encontrar um psicólogo voluntário.")
        composeRule.tap("Preciso de apoio porque não consigo custear o atendimento agora.")
        composeRule.tap("Autorizo compartilhar meu contato com o psicólogo cuja oferta eu aceitar.")
        // The age box is still unticked, so the first submit fails on age; once it is ticked, the
        // next submit fails on the contact, which is neither a phone nor an e-mail.
        composeRule.tap("Enviar pedido")
        composeRule.waitForText("Esta primeira etapa atende pessoas a partir de 18 anos.")
        composeRule.tap("Tenho 18 anos ou mais.")
        composeRule.tap("Enviar pedido")
        composeRule.waitForText("Confira o telefone com DDD ou o e-mail.")
        // Neither failed submit created a request.
        composeRule.tap("Ver solicitação")
        composeRule.waitForText("Você não tem uma solicitação ativa.")
    }

    @Test
    fun pagingKeepsEachRequestOnceWhenTheQueueShifts() {
        // Twelve patients each file one request, numbered in filing order through form's
        // conditions text.
        val patients = (1..12).map { n -> seedAccount("p$n@exemplo.com").let { idTokenFor("p$n@exemplo.com") } }
        patients.forEachIndexed { i, token -> backendCall(token, "POST", "/v1/acolher/me", form("Pedido ${i + 1}.")) }
        // A second psychologist with its own code takes request 1 with an offer, which removes it
        // from the open queue.
        seedApprovedPsychologist("outra@exemplo.com", code = "PSI65432")
        val other = idTokenFor("outra@exemplo.com")
        enableVolunteer(other)
        offerOnFirst(other)
        seedApprovedPsychologist("psi@exemplo.com")
        enableVolunteer(idTokenFor("psi@exemplo.com"))
        openProfile("psi@exemplo.com", ProfessionalTab.PROFILE.label)
        // The first page holds requests 2 to 11: request 1 is under the other volunteer's offer.
        composeRule.waitForText("Pedido 11.")
        // Request 12 is missing, so this first page holds ten requests, 2 through 11.
        assertEquals(0, composeRule.onAllNodesWithText("Pedido 12.", substring = true).fetchSemanticsNodes().size)

        // Declined, request 1 is back in the queue ahead of the cursor, so the next page starts at 11 again.
        val offerId = myRequest(patients[0])!!.getString("offerId")
        backendCall(patients[0], "POST", "/v1/acolher/me/respond", JSONObject().put("offerId", offerId).put("accept", false))
        composeRule.tap("Carregar mais pedidos")
        // Request 12 now shows and 11 still shows exactly once, so the shifted cursor did not
        // repeat it; no further load button means the list ended.
        composeRule.waitForText("Pedido 12.")
        assertEquals(1, composeRule.onAllNodesWithText("Pedido 11.", substring = true).fetchSemanticsNodes().size)
        assertEquals(0, composeRule.onAllNodesWithText("Carregar mais pedidos").fetchSemanticsNodes().size)
    }
}
