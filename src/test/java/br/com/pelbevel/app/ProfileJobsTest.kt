/*
 * Drives MainActivity through its Compose screens under Robolectric with accounts seeded
 * beforehand, then reads Firestore documents to confirm what the screens saved or removed.
 * AppHostRule is the outer rule of the chain, so it is set up before composeRule and wraps it.
 * openProfile launches the app, signs in and opens a profile tab. pick answers the photo picker
 * through the activity's Robolectric shadow. Invite cases reach the activity either by a launch
 * link or by calling its onNewIntent directly, and then check what remains in shares and in
 * PatientInviteStore.
 */
package br.com.pelbevel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The profile jobs and the patient-psychologist link through MainActivity. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileJobsTest {
    /**
     * Held privately and registered only through the rule chain below, so it runs inside
     * AppHostRule.
     */
    private val composeRule = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHostRule()).around(composeRule)

    /**
     * Getters, so FirebaseFirestore.getInstance() and the context are fetched each time they are
     * used.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Takes result from the get() task at once, without waiting for it.
     */
    private fun doc(collection: String, id: String) = db.collection(collection).document(id).get().result

    /**
     * Patients use AppTab.PROFILE.label by default, and psychologists pass
     * ProfessionalTab.PROFILE.label instead.
     */
    private fun openProfile(email: String, tab: String = AppTab.PROFILE.label): ActivityScenario<MainActivity> =
        launchApp().also {
            composeRule.signIn(email)
            composeRule.waitForText(tab)
            composeRule.tap(tab, scroll = false)
        }

    /** Answers the photo picker that the editor opened with [file]. */
    private fun ActivityScenario<MainActivity>.pick(file: File) {
        composeRule.tap("Adicionar ou alterar foto")
        composeRule.waitForIdle()
        onActivity { activity ->
            val shadow = shadowOf(activity)
            // The activity launch that the picker button started for a result, recorded by the
            // shadow.
            val request = shadow.nextStartedActivityForResult
            // Returns RESULT_OK with the file's URI as data, as if the user had picked that image.
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /**
     * An 8×8 blue PNG written to the cache directory. Each call rewrites the same file name.
     */
    private fun imageFile(): File = File(context.cacheDir, "foto.png").apply {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun patientSavesProfileAndPhoneExportsDataAndDeletesTheAccount() {
        val user = seedAccount("paula@exemplo.com")
        openProfile("paula@exemplo.com").use {
            composeRule.fill("Nome completo", "Paula Souza Lima")
            composeRule.fill("Endereço", "Rua das Flores, 10")
            composeRule.fill("Data de nascimento (DD/MM/AAAA)", "05031990")
            composeRule.tap("Salvar informações")
            composeRule.waitForText("Informações do perfil atualizadas e salvas.")
            composeRule.fill("Celular/WhatsApp com DDD", "(21) 99876-5432")
            composeRule.tap("Salvar celular")
            composeRule.waitForText("Celular/WhatsApp atualizado.")
            val profile = doc("users", user.id)
            assertEquals("Paula Souza Lima", profile.getString("name"))
            assertEquals("05/03/1990", profile.getString("birthDate"))
            assertEquals("21998765432", profile.getString("phoneNumber"))

            composeRule.tap("Exportar meus dados")
            // The export is shown as JSON text that contains the account e-mail.
            composeRule.waitForText("\"email\": \"paula@exemplo.com\"")
            composeRule.tap("Excluir minha conta")
            composeRule.tap("Excluir", scroll = false)
            // After deletion the app is back on the sign-in screen.
            composeRule.waitForText("Esqueci minha senha")
        }
        assertFalse(doc("users", user.id).exists())
        launchApp().use {
            composeRule.signIn("paula@exemplo.com")
            // Signing in again fails, so deletion also removes the login, not just the users
            // document.
            composeRule.waitForText("E-mail ou senha incorretos.")
        }
    }

    @Test
    fun psychologistSavesPresentationShownAsPatientsSeeIt() {
        val user = seedApprovedPsychologist("psi@exemplo.com", "Ana Lima", "PSI123")
        openProfile("psi@exemplo.com", ProfessionalTab.PROFILE.label).use {
            composeRule.waitForText("Seu código profissional: PSI123")
            composeRule.fill("Nome completo", "Ana Lima Prado")
            composeRule.fill("Celular/WhatsApp com DDD", "11912345678")
            composeRule.fill("Abordagem", "TCC")
            // Includes a blank line and "ansiedade " with a trailing space. The stored list is
            // ["Ansiedade", "Luto"], so blank lines are dropped and a repeat differing only in
            // case and spacing is dropped too, keeping the first spelling.
            composeRule.fill("Habilidades (uma por linha)", "Ansiedade\n\nLuto\nansiedade ")
            composeRule.tap("Salvar dados profissionais")
            composeRule.waitForText("Dados profissionais atualizados.")
            composeRule.waitForText("• Luto")
        }
        val profile = doc("users", user.id)
        assertEquals(listOf("Ansiedade", "Luto"), profile.get("professionalSkills"))
        assertEquals("TCC", profile.getString("professionalApproach"))
        // The new name is copied into the professionalCodes document for the code PSI123.
        assertEquals("Ana Lima Prado", doc("professionalCodes", "PSI123").getString("displayName"))
    }

    @Test
    fun patientSavesAndRemovesTheProfilePhoto() {
        seedAccount("paula@exemplo.com")
        openProfile("paula@exemplo.com").use { scenario ->
            scenario.pick(imageFile())
            composeRule.waitForText("Pré-visualização pronta. Toque em Salvar foto para confirmar.")
            composeRule.tap("Salvar foto")
            composeRule.waitForText("Foto de perfil atualizada com sucesso.")
            // The photo's content description appears after the save. After removal it changes to
            // the "Avatar de" form, each wait allowing up to 10 s.
            composeRule.waitUntil(10_000) {
                composeRule.onAllNodes(hasContentDescription("Foto de Paula Souza")).fetchSemanticsNodes().isNotEmpty()
            }
            composeRule.tap("Remover foto")
            composeRule.tap("Remover", scroll = false)
            composeRule.waitForText("Foto de perfil removida com sucesso.")
            composeRule.waitUntil(10_000) {
                composeRule.onAllNodes(hasContentDescription("Avatar de Paula Souza")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun patientLinksAPsychologistByCodeSeesTheCardAndRevokes() {
        val psychologist = seedApprovedPsychologist("psi@exemplo.com", "Ana Lima", "PSI123")
        val patient = seedAccount("paula@exemplo.com")
        openProfile("paula@exemplo.com").use {
            // Lowercase with surrounding spaces must still match PSI123.
            composeRule.fill("Código do psicólogo", " psi123 ")
            composeRule.tap("Minhas metas")
            composeRule.tap("Autorizar compartilhamento")
            composeRule.waitForText("Profissional autorizado com sucesso.")
            composeRule.waitForText("CRP 05/12345")
            composeRule.waitForText("Compartilhando: resumo, tendências")
            // The link lives in shares under the patient's id and names the psychologist in
            // professionalId.
            val share = doc("shares", patient.id)
            assertEquals(psychologist.id, share.getString("professionalId"))
            assertEquals(false, share.getBoolean("shareGoals"))

            composeRule.tap("Revogar acesso")
            composeRule.waitForText("Vínculo encerrado.")
        }
        // Revoking deletes the share document itself.
        assertFalse(doc("shares", patient.id).exists())
    }

    @Test
    fun psychologistInvitesAndThePatientAcceptsThroughTheLink() {
        val psychologist = seedApprovedPsychologist("psi@exemplo.com", "Ana Lima", "PSI123")
        val patient = seedAccount("paula@exemplo.com")
        // The use block returns the invite link read from the message preview.
        val link = openProfile("psi@exemplo.com", ProfessionalTab.PROFILE.label).use {
            composeRule.tap("Convidar paciente")
            composeRule.fill("Nome do(a) paciente", "Paula")
            composeRule.tap("Gerar convite e ver prévia")
            composeRule.waitForText("Olá, Paula!")
            // The message text is read from the node's semantics, joining its Text entries.
            val message = composeRule.onNode(hasText("consistenciapsi.com/convite/", substring = true))
                .fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
            composeRule.tap("Fechar", scroll = false)
            composeRule.tap("Sair")
            composeRule.waitForText("Esqueci minha senha")
            Regex("https://consistenciapsi\\.com/convite/[A-Za-z0-9_-]+").find(message)!!.value
        }
        // Opening the app with the link shows the invite, with the psychologist's CRP, before any
        // sign-in.
        launchApp(link).use {
            composeRule.waitForText("Você foi convidado para o Consistência")
            composeRule.waitForText("CRP 05/12345")
            composeRule.tap("Continuar", scroll = false)
            composeRule.signIn("paula@exemplo.com")
            composeRule.waitForText("Confirmar vínculo")
            composeRule.tap("Confirmar vínculo", scroll = false)
            composeRule.waitForText("Seu profissional agora está conectado à sua conta no Consistência.")
            composeRule.tap("Continuar", scroll = false)
            composeRule.tap(AppTab.PROFILE.label, scroll = false)
            // A link accepted through an invite starts with nothing shared.
            composeRule.waitForText("Compartilhando: nada por enquanto")
        }
        assertEquals(psychologist.id, doc("shares", patient.id).getString("professionalId"))
        // The stored invite token is gone once the link is confirmed.
        assertNull(PatientInviteStore.token(context))
    }

    @Test
    fun anInviteLinkReachingTheOpenAppIsConfirmedAndItsReuseIsRefused() {
        seedApprovedPsychologist("psi@exemplo.com", "Ana Lima", "PSI123")
        seedAccount("paula@exemplo.com")
        // The invite is created straight through the backend with the psychologist's id token, and
        // its url is taken from the response.
        val link = backendCall(idTokenFor("psi@exemplo.com"), "POST", "/v1/patient-invites", org.json.JSONObject()).getString("url")
        // The system hands a link for the running activity to its onNewIntent; the launch intent is
        // put back after it, as ActivityScenario follows its activity by that intent.
        fun ActivityScenario<MainActivity>.open() = onActivity {
            val launch = it.intent
            // getDeclaredMethod only finds methods declared in MainActivity itself, so this relies
            // on MainActivity overriding onNewIntent.
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
                .invoke(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            it.intent = launch
        }
        launchApp().use { scenario ->
            composeRule.signIn("paula@exemplo.com")
            composeRule.waitForText("Olá, Paula Souza.")
            scenario.open()
            composeRule.tap("Confirmar vínculo", scroll = false)
            composeRule.waitForText("Seu profissional agora está conectado à sua conta no Consistência.")
            composeRule.tap("Continuar", scroll = false)
            composeRule.waitForText("Olá, Paula Souza.")
            // Delivering the same link a second time shows that the invite was already used.
            scenario.open()
            composeRule.waitForText("Este convite já foi utilizado")
        }
    }

    @Test
    fun profileRefusesAnImpossibleBirthDateAndAPhoneWithoutDdd() {
        val user = seedAccount("paula@exemplo.com")
        openProfile("paula@exemplo.com").use {
            // An impossible date (31 February) and, below, a number without an area code.
            composeRule.fill("Data de nascimento (DD/MM/AAAA)", "31/02/2000")
            composeRule.tap("Salvar informações")
            composeRule.waitForText("Informe uma data de nascimento válida no formato DD/MM/AAAA.")
            composeRule.fill("Celular/WhatsApp com DDD", "9876-5432")
            composeRule.tap("Salvar celular")
            composeRule.waitForText("Informe um celular/WhatsApp válido com DDD.")
        }
        val profile = doc("users", user.id)
        assertNull(profile.getString("birthDate"))
        // Neither bad value was saved: birthDate stays unset and the phone keeps the seeded
        // 11987654321.
        assertEquals("11987654321", profile.getString("phoneNumber"))
    }

    @Test
    fun photoOver10MbIsRefusedBeforeAnyUpload() {
        seedAccount("paula@exemplo.com")
        // The PNG bytes followed by MAX_BYTES zero bytes, so the file exceeds the limit by the
        // PNG's own length.
        val big = File(context.cacheDir, "grande.png").apply { writeBytes(imageFile().readBytes() + ByteArray(ProfilePhotoGateway.MAX_BYTES)) }
        openProfile("paula@exemplo.com").use { scenario ->
            scenario.pick(big)
            composeRule.waitForText("A imagem deve ter no máximo 10 MB.")
            // No "Salvar foto" button appears, so no preview was prepared for saving.
            assertEquals(0, composeRule.onAllNodes(hasText("Salvar foto")).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun linkNeedsAKnownCodeAndSomethingToShare() {
        seedApprovedPsychologist("psi@exemplo.com", "Ana Lima", "PSI123")
        val patient = seedAccount("paula@exemplo.com")
        openProfile("paula@exemplo.com").use {
            composeRule.fill("Código do psicólogo", "NAOEXISTE")
            composeRule.tap("Autorizar compartilhamento")
            composeRule.waitForText("Código profissional não encontrado.")
            composeRule.fill("Código do psicólogo", "PSI123")
            for (chip in listOf("Resumo da sessão", "Tendências dos check-ins", "Minhas metas")) composeRule.tap(chip)
            composeRule.tap("Autorizar compartilhamento")
            composeRule.waitForText("Escolha ao menos um tipo de informação para compartilhar.")
        }
        // Neither refusal created a share document.
        assertFalse(doc("shares", patient.id).exists())
    }

    @Test
    fun anInviteTheServerDoesNotKnowIsDroppedBeforeSignIn() {
        seedAccount("paula@exemplo.com")
        // A 40-character token the server does not recognise is shown as already used, before
        // sign-in.
        launchApp("https://consistenciapsi.com/convite/" + "x".repeat(40)).use {
            composeRule.waitForText("Este convite já foi utilizado")
            composeRule.tap("Ir para o Consistência", scroll = false)
            composeRule.signIn("paula@exemplo.com")
            composeRule.waitForText("Olá, Paula Souza.")
        }
        // The unknown token is not kept after sign-in.
        assertNull(PatientInviteStore.token(context))
    }
}
