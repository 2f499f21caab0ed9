package br.com.pelbevel.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.work.testing.WorkManagerTestInitHelper
import br.com.pelbevel.app.backend.BackendStandIn
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.firestore.FirebaseFirestore
import java.time.YearMonth
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.rules.ExternalResource

/**
 * Prepares what the host would before MainActivity starts: Robolectric runs no manifest provider,
 * so WorkManager is initialized here; the Firebase stand-in starts empty and the backend stand-in
 * starts with fresh state. Order it before the compose rule.
 */
class AppHostRule : ExternalResource() {
    override fun before() {
        FirebaseApp.clearInstancesForTest()
        // Robolectric makes a new Application for each test, but lifecycle keeps the first one in
        // a static factory that would hand it to every later ViewModel; a real process has one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        acceptPatchAsAndroidDoes()
        val screens = screenDispatcher.also { screenDispatcher = null }
        screens?.let { runScreenCoroutinesWhenIdle(it) }
        applyStateWritesOnTheMainLooper(screens)
        BackendStandIn.start()
    }

    private var applyObserver: ObserverHandle? = null
    private var screensPump: IdlingResource? = null

    /**
     * The screens' coroutines queued on [screens] run on the main thread each time the test waits for
     * the app to be idle; under Robolectric that wait asks Espresso's idling resources, not the
     * compose rule's.
     */
    private fun runScreenCoroutinesWhenIdle(screens: TestDispatcher) {
        screensPump = object : IdlingResource {
            override fun getName() = "screen coroutines"
            override fun isIdleNow() = true.also { screens.scheduler.runCurrent() }
            override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
        }.also { IdlingRegistry.getInstance().register(it) }
    }

    /**
     * Compose applies state written outside a composition from a dispatcher of the main looper that
     * is made once per process; Robolectric empties that looper between tests, and a write landing
     * just before drops the dispatcher's only message, after which no such write is applied for the
     * rest of the run (the screens then never get idle). Each test applies them from its own post,
     * and, as a device does from the dispatcher its screens' coroutines share, from [screens] (the
     * test clock runs those without the main looper).
     */
    private fun applyStateWritesOnTheMainLooper(screens: TestDispatcher?) {
        val main = Handler(Looper.getMainLooper())
        val posted = AtomicBoolean(false)
        applyObserver = Snapshot.registerGlobalWriteObserver {
            if (posted.compareAndSet(false, true)) {
                val apply = Runnable { posted.set(false); Snapshot.sendApplyNotifications() }
                main.post(apply)
                screens?.dispatch(EmptyCoroutineContext, apply)
            }
        }
    }

    /**
     * Android's HttpURLConnection sends PATCH; the JDK's, which the app gets here, refuses it before
     * sending. Its list of accepted methods takes PATCH in the place of TRACE, which nothing here sends.
     */
    private fun acceptPatchAsAndroidDoes() {
        @Suppress("UNCHECKED_CAST")
        val methods = java.net.HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
        val trace = methods.indexOf("TRACE")
        if (trace >= 0) methods[trace] = "PATCH"
    }

    override fun after() {
        screensPump?.let { IdlingRegistry.getInstance().unregister(it) }
        applyObserver?.dispose()
        BackendStandIn.stop()
    }
}

/** The compose rule for tests that launch MainActivity themselves; order it after [AppHostRule]. */
@OptIn(ExperimentalTestApi::class)
fun createAppComposeRule(): ComposeTestRule = screenCoroutinesOnTheMainThread { createEmptyComposeRule(it) }

/** The compose rule that launches MainActivity before each test; order it after [AppHostRule]. */
@OptIn(ExperimentalTestApi::class)
fun createMainActivityComposeRule() = screenCoroutinesOnTheMainThread { createAndroidComposeRule<MainActivity>(it) }

/** The screens' dispatcher of the compose rule that the test class made, for its [AppHostRule]. */
private var screenDispatcher: TestDispatcher? = null

/**
 * On a device the screens' coroutines (LaunchedEffect, rememberCoroutineScope) run on the main
 * thread. A compose rule's default dispatcher runs them unconfined instead: after a
 * withContext(Dispatchers.IO) they went on in the IO worker and wrote the screens' state there while
 * the test read the semantics tree on the main thread. Here they are queued and [AppHostRule] runs
 * them on the main thread.
 */
private fun <R : ComposeTestRule> screenCoroutinesOnTheMainThread(create: (CoroutineContext) -> R): R =
    create(StandardTestDispatcher().also { screenDispatcher = it })

/** Creates an account as a person would have earlier (consented and onboarded unless told), signed out. */
fun seedAccount(
    email: String,
    role: UserRole = UserRole.PATIENT,
    consented: Boolean = true,
    onboarded: Boolean = true,
    password: String = TEST_PASSWORD,
): LocalUser = runBlocking {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val repository = FirebaseCloudRepository.createOrNull(context)!!
    val crp = if (role == UserRole.PSYCHOLOGIST) "05/12345" else ""
    val user = repository.register("Paula Souza", email, password, role, crp, "11987654321")
    if (consented) repository.updateConsent(user.id, true, true)
    if (onboarded) OnboardingStore.markDone(context, user.id)
    repository.logout()
    user
}

const val TEST_PASSWORD = "segredo123"

fun launchApp(link: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch(
    Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        .apply { link?.let { data = Uri.parse(it) } },
)

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

fun ComposeTestRule.waitUntilGone(text: String) {
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
}

/** Types into the text field labelled [label], replacing what it held. */
fun ComposeTestRule.fill(label: String, value: String) {
    onNode(waitForNode(hasSetTextAction() and hasText(label))).performScrollTo().performTextReplacement(value)
}

/**
 * Taps the clickable element showing [text] once it is enabled (a load still running keeps a
 * section's buttons off, and a disabled one ignores the tap), scrolling to it inside the screen's form.
 */
fun ComposeTestRule.tap(text: String, scroll: Boolean = true) {
    onNode(waitForNode(hasClickAction() and isEnabled() and hasText(text))).apply { if (scroll) performScrollTo() }.performClick()
}

/** Waits until a node matches (screens load their data asynchronously), then gives the matcher back. */
fun ComposeTestRule.waitForNode(matcher: SemanticsMatcher, timeoutMillis: Long = 10_000): SemanticsMatcher {
    waitUntil(timeoutMillis) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    return matcher
}

fun ComposeTestRule.signIn(email: String, password: String = TEST_PASSWORD) {
    fill("E-mail", email)
    fill("Senha", password)
    tap("Entrar")
}

/** An ID token for [email] as that person's own device would hold it; the stand-in is left signed out. */
fun idTokenFor(email: String, password: String = TEST_PASSWORD): String {
    val auth = com.google.firebase.auth.FirebaseAuth.getInstance()
    val user = auth.signInWithEmailAndPassword(email, password).result.user!!
    return user.getIdToken(true).result.token!!.also { auth.signOut() }
}

/** Calls the backend stand-in at [path] (/v1/...) as the holder of [token] would from their own device. */
fun backendCall(token: String, method: String, path: String, body: org.json.JSONObject? = null): org.json.JSONObject {
    val connection = java.net.URL(BuildConfig.BACKEND_BASE_URL.trimEnd('/') + path).openConnection() as java.net.HttpURLConnection
    connection.requestMethod = method
    connection.setRequestProperty("Authorization", "Bearer $token")
    body?.let { json ->
        connection.doOutput = true
        connection.outputStream.use { it.write(json.toString().toByteArray()) }
    }
    check(connection.responseCode in 200..299) { "$method $path answered ${connection.responseCode}" }
    return org.json.JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
}

/**
 * Seeds [email] as a psychologist approved as the admin's approval leaves one: the psychologist
 * claim, the APPROVED profile under [name], and professionalCodes/[code].
 */
fun seedApprovedPsychologist(email: String, name: String = "Paula Souza", code: String = "PSI23456"): LocalUser {
    val user = seedAccount(email, UserRole.PSYCHOLOGIST)
    com.google.firebase.auth.FirebaseAuth.getInstance().setCustomUserClaims(user.id, mapOf("psychologist" to true))
    val db = com.google.firebase.firestore.FirebaseFirestore.getInstance()
    db.collection("users").document(user.id).update(mapOf("name" to name, "professionalStatus" to "APPROVED", "professionalCode" to code))
    db.collection("professionalCodes").document(code).set(mapOf("professionalId" to user.id, "displayName" to name))
    return user.copy(name = name, professionalCode = code, professionalStatus = ProfessionalStatus.APPROVED)
}

/** Seeds a patient named [name] linked by [code], sharing what the flags say, as linkProfessional does. */
fun seedLinkedPatient(
    email: String,
    name: String,
    code: String = "PSI23456",
    shareSummary: Boolean = true,
    shareTrends: Boolean = true,
    shareGoals: Boolean = true,
): LocalUser = runBlocking {
    val user = seedAccount(email)
    FirebaseFirestore.getInstance().collection("users").document(user.id).update("name", name)
    FirebaseCloudRepository.createOrNull(ApplicationProvider.getApplicationContext())!!
        .linkProfessional(user.id, name, code, shareSummary, shareTrends, shareGoals)
    user.copy(name = name)
}

/** In the Agenda tab, which opens at the current month, moves to the month of [startsAt] (one month either way). */
fun ComposeTestRule.showAgendaMonthOf(startsAt: Long) {
    val month = YearMonth.from(AgendaCalendar.date(startsAt))
    val shown = YearMonth.now(AgendaCalendar.zone)
    if (month == shown) return
    onNode(waitForNode(hasContentDescription(if (month < shown) "Mês anterior" else "Próximo mês"))).performScrollTo().performClick()
}

/** Types into the text field labelled [label] where nothing scrolls (a small dialog). */
fun ComposeTestRule.fillInPlace(label: String, value: String) {
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
}

/** Firestore writes fail, as with the connection lost, until `failing` is turned off. */
class FailingDocuments(source: Map<String, Map<String, Any?>>) : TreeMap<String, Map<String, Any?>>(source) {
    @Volatile var failing = true

    override fun put(key: String, value: Map<String, Any?>): Map<String, Any?>? {
        if (failing) throw FirebaseNetworkException("Sem conexão.")
        return super.put(key, value)
    }

    override fun remove(key: String): Map<String, Any?>? {
        if (failing) throw FirebaseNetworkException("Sem conexão.")
        return super.remove(key)
    }
}

@Suppress("UNCHECKED_CAST")
fun failFirestoreWrites(): FailingDocuments {
    val firestore = FirebaseFirestore.getInstance()
    val field = FirebaseFirestore::class.java.getDeclaredField("documents").apply { isAccessible = true }
    return synchronized(firestore) {
        FailingDocuments(field.get(firestore) as Map<String, Map<String, Any?>>).also { field.set(firestore, it) }
    }
}
