/*
 * Runs the account flows end to end by launching MainActivity and driving it through its visible
 * labels. The flows covered are registration with validation and a failed profile write, sign-in,
 * sign-out and session restore, password recovery through an emitted reset link, consent and
 * onboarding, and a psychologist's access refresh after a claim change. Each test seeds accounts
 * with seedAccount, acts through the compose rule helpers, then reads Firestore or FirebaseAuth
 * directly to check what was stored.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** The account jobs through MainActivity's screens against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class AccountJobsTest {
    /**
     * createAppComposeRule also records the screens' dispatcher that AppHostRule.before picks up,
     * so this field must be created before the rules run.
     */
    private val composeRule = createAppComposeRule()

    /**
     * AppHostRule is outermost, so its setup runs before the compose rule and its teardown runs
     * after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHostRule()).around(composeRule)

    /**
     * Reads users/uid and takes the task's result at once, without awaiting it.
     */
    private fun profile(uid: String) = FirebaseFirestore.getInstance().collection("users").document(uid).get().result

    @Test
    fun registerPatientAndPsychologistWithErrorsShown() {
        launchApp()
        composeRule.tap("Criar uma conta")
        composeRule.fill("Nome", "Paula Souza")
        composeRule.fill("E-mail", "paula@exemplo.com")
        // The password "curta" has five characters, below the eight the message asks for, so the
        // first submit must stop at validation.
        composeRule.fill("Senha", "curta")
        composeRule.fill("Celular/WhatsApp com DDD", "(11) 98765-4321")
        composeRule.tap("Criar conta")
        composeRule.waitForText("Use uma senha com pelo menos 8 caracteres.")
        composeRule.fill("Senha", TEST_PASSWORD)
        // A profile write that fails leaves no account behind, so the same e-mail registers again.
        val offline = failFirestoreWrites()
        // failFirestoreWrites swaps Firestore's document map for one that throws on every put and
        // remove while failing is true, so this submit must show the connection message.
        composeRule.tap("Criar conta")
        composeRule.waitForText("Sem conexão.")
        // From here writes go to the same map, which still holds every document stored before the
        // swap.
        offline.failing = false
        composeRule.tap("Criar conta")
        // Reaching the consent screen marks a finished registration with the new account signed
        // in.
        composeRule.waitForText("Consentimento")
        val patient = FirebaseAuth.getInstance().currentUser!!.uid
        // The role is stored as the enum's name text.
        assertEquals("PATIENT", profile(patient).getString("role"))

        composeRule.tap("Sair")
        composeRule.tap("Criar uma conta")
        composeRule.fill("Nome", "Pedro Lima")
        // The first account's e-mail is reused to get the duplicate-account error before a fresh
        // address is typed.
        composeRule.fill("E-mail", "paula@exemplo.com")
        composeRule.fill("Senha", TEST_PASSWORD)
        composeRule.tap("Sou psicólogo(a)")
        composeRule.fill("CRP", "05/12345")
        // The phone is given as bare digits here, unlike the formatted one above, so both forms
        // must pass.
        composeRule.fill("Celular/WhatsApp com DDD", "11987654321")
        composeRule.tap("Criar conta")
        composeRule.waitForText("Este e-mail já possui uma conta.")
        composeRule.fill("E-mail", "pedro@exemplo.com")
        composeRule.tap("Criar conta")
        composeRule.waitForText("Consentimento")
        val psychologist = FirebaseAuth.getInstance().currentUser!!.uid
        // A psychologist registration leaves the profile PENDING and writes a
        // professionalApplications document under the same uid, holding the CRP as typed.
        assertEquals("PENDING", profile(psychologist).getString("professionalStatus"))
        val application = FirebaseFirestore.getInstance().collection("professionalApplications").document(psychologist).get().result
        assertEquals("05/12345", application.getString("crpNumber"))
    }

    @Test
    fun signInWrongPasswordSignOutAndSessionRestoredOnANewActivity() {
        seedAccount("paula@exemplo.com")
        // use closes each scenario before the next launch, so the later launches see only what the
        // previous activity persisted.
        launchApp().use {
            composeRule.signIn("paula@exemplo.com", "senha-errada")
            composeRule.waitForText("E-mail ou senha incorretos.")
            composeRule.tap("Esqueci minha senha")
            composeRule.waitForText("Voltar")
            // While the recovery screen is shown, no node may still carry the sign-in error.
            assertEquals(0, composeRule.onAllNodesWithText("E-mail ou senha incorretos.").fetchSemanticsNodes().size)
            composeRule.tap("Voltar")
            composeRule.signIn("paula@exemplo.com")
            composeRule.waitForText("Olá, Paula Souza.")
        }
        // A new activity opens straight at the greeting, so the session outlived the previous
        // activity.
        launchApp().use {
            composeRule.waitForText("Olá, Paula Souza.")
            // Tabs sit in the bottom bar outside the scrolling form, so the tap must not scroll.
            composeRule.tap(AppTab.PROFILE.label, scroll = false)
            composeRule.tap("Sair")
            composeRule.waitForText("Esqueci minha senha")
        }
        // A third launch lands on the sign-in screen, so signing out also cleared the persisted
        // session.
        launchApp().use { composeRule.waitForText("Esqueci minha senha") }
    }

    @Test
    fun passwordRecoveryThenResetLinkThenSignInWithTheNewPassword() {
        seedAccount("paula@exemplo.com")
        launchApp().use {
            composeRule.tap("Esqueci minha senha")
            composeRule.fill("E-mail", "paula@exemplo.com")
            composeRule.tap("Enviar link de recuperação")
            composeRule.waitForText("Confira seu e-mail")
            // The resend countdown shows that a cooldown started after the link was sent.
            composeRule.waitForText("Enviar novamente em")
        }
        // The newest resetPassword entry in FirebaseAuth's sentEmails gives the link the app would
        // receive.
        val link = FirebaseAuth.getInstance().sentEmails.last { it.kind == "resetPassword" }.link
        // The link goes in as the intent's data, which must open the reset screen.
        launchApp(link).use {
            composeRule.waitForText("Defina uma senha com pelo menos 8 caracteres.")
            composeRule.fill("Nova senha", "novasenha123")
            composeRule.fill("Confirmar nova senha", "novasenha123")
            composeRule.tap("Atualizar senha")
            composeRule.waitForText("Senha atualizada com sucesso")
            composeRule.tap("Ir para o login")
            composeRule.signIn("paula@exemplo.com", "novasenha123")
            composeRule.waitForText("Olá, Paula Souza.")
        }
        // The code was used up: opening the same link again says so.
        launchApp(link).use { composeRule.waitForText("Este link é inválido ou expirou.") }
    }

    @Test
    fun consentThenOnboardingWithGoals() {
        // Seeded with neither consent nor onboarding, so sign-in must pass through both screens in
        // order.
        val user = seedAccount("paula@exemplo.com", consented = false, onboarded = false)
        launchApp().use {
            composeRule.signIn("paula@exemplo.com")
            composeRule.waitForText("Consentimento")
            // Continuing with neither box ticked must show the error and stay on the consent
            // screen.
            composeRule.tap("Continuar")
            composeRule.waitForText("Confirme os dois consentimentos obrigatórios para continuar.")
            composeRule.tap("Li e aceito os Termos de Uso e a Política de Privacidade.")
            composeRule.tap("Autorizo o tratamento dos meus dados de saúde para o funcionamento do aplicativo.")
            composeRule.tap("Continuar")
            composeRule.waitForText("Boas-vindas!")
            // One preset goal and one typed goal; both must become goal documents.
            composeRule.tap("Dormir melhor")
            composeRule.fill("Meta pessoal (opcional)", "Ler mais")
            composeRule.tap("Começar")
            composeRule.waitForText("Olá, Paula Souza.")
        }
        // The stored consent version must equal the app's CURRENT_CONSENT_VERSION.
        assertEquals(CURRENT_CONSENT_VERSION, profile(user.id).getString("consentVersion"))
        // Goals live in a goals subcollection of the user document; titles are compared as a set,
        // so their order does not matter.
        val goals = FirebaseFirestore.getInstance().collection("users").document(user.id).collection("goals").get().result
        assertEquals(setOf("Dormir melhor", "Ler mais"), goals.documents.map { it.getString("title") }.toSet())
    }

    @Test
    fun onboardingCanBeSkipped() {
        val user = seedAccount("paula@exemplo.com", onboarded = false)
        launchApp().use {
            composeRule.signIn("paula@exemplo.com")
            composeRule.tap("Pular por enquanto")
            composeRule.waitForText("Olá, Paula Souza.")
        }
        // Skipping is stored through OnboardingStore under the user's id, not in Firestore.
        assertTrue(OnboardingStore.isDone(ApplicationProvider.getApplicationContext<Context>(), user.id))
    }

    @Test
    fun approvedPsychologistRefreshesAccessAndGetsTheProfessionalArea() {
        // Without the psychologist claim, a psychologist stays on the under-review screen after
        // sign-in.
        val user = seedAccount("psi@exemplo.com", UserRole.PSYCHOLOGIST)
        launchApp().use {
            composeRule.signIn("psi@exemplo.com")
            composeRule.waitForText("Seu cadastro está em análise.")
            // The claim is set mid-session, and the refresh tap must then bring up the
            // professional tabs.
            FirebaseAuth.getInstance().setCustomUserClaims(user.id, mapOf("psychologist" to true))
            composeRule.tap("Atualizar acesso", scroll = false)
            composeRule.waitForText(ProfessionalTab.PATIENTS.label)
        }
    }
}
