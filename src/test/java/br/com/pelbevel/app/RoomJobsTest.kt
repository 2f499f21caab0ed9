package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.pelbevel.app.backend.BackendStandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import io.livekit.android.LiveKit
import io.livekit.android.compose.types.LocalMedia
import io.livekit.android.compose.types.TrackReference
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** The online room jobs (G1, G2) and the clinical assistant (F8) through MainActivity against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class RoomJobsTest {
    private val composeRule = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHostRule()).around(composeRule)

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val minute = 60_000L

    /**
     * An approved psychologist (psi@), a linked patient Carla Dias (carla@) and a session between
     * them that began [startedMinutesAgo] minutes ago, confirmed by the patient (unless told).
     */
    private fun session(startedMinutesAgo: Long = 1, confirmed: Boolean = true): String {
        val psychologist = seedApprovedPsychologist("psi@exemplo.com")
        val patient = seedLinkedPatient("carla@exemplo.com", "Carla Dias")
        val id = callBackend(idToken("psi@exemplo.com"), "POST", "/v1/telehealth/appointments", JSONObject()
            .put("patientId", patient.id).put("startsAt", System.currentTimeMillis() - startedMinutesAgo * minute)
            .put("durationMinutes", 50))
            .getJSONObject("appointment").getString("id")
        if (confirmed) callBackend(idToken("carla@exemplo.com"), "POST", "/v1/telehealth/appointments/$id/confirm", JSONObject())
        check(psychologist.id.isNotBlank())
        return id
    }

    /** Joins the room as [email]'s own app would: credentials from the backend, then the room. */
    private fun joinAs(email: String, appointmentId: String): Room = runBlocking {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, TEST_PASSWORD).result
        try {
            val access = LiveKitRoomService.requestCredentials(context, appointmentId) as LiveKitAccessResult.Ready
            LiveKit.create(context).apply { connect(access.credentials.serverUrl, access.credentials.participantToken) }
        } finally {
            FirebaseAuth.getInstance().signOut()
        }
    }

    private fun enterRoom(scenario: ActivityScenario<MainActivity>, appointmentId: String) {
        scenario.onActivity { ViewModelProvider(it)[ConsistenciaViewModel::class.java].openConsistencyRoom(appointmentId) }
        composeRule.waitForText("Sala Consistência")
    }

    private fun count(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun status(appointmentId: String) = BackendStandIn.data.appointments.getValue(appointmentId).status

    @Test
    fun patientAndPsychologistMeetInTheRoomToggleMediaAndLeave() {
        val id = session()
        val psychologistRoom = joinAs("psi@exemplo.com", id)
        launchApp().use { scenario ->
            composeRule.signIn("carla@exemplo.com")
            composeRule.waitForText("Olá, Carla Dias.")
            enterRoom(scenario, id)
            composeRule.waitForText("Pronta para sessões confirmadas.")
            composeRule.waitForText("Você (Carla Dias)")
            composeRule.waitForText("Paula Souza")
            assertEquals(2, count("Microfone desligado"))
            composeRule.tap("Ligar microfone")
            composeRule.tap("Ligar câmera")
            composeRule.waitForText("Desligar câmera")
            assertEquals(1, count("Microfone ligado"))
            assertEquals(1, count("Câmera ligada"))
            composeRule.tap("Alternar câmera")
            runBlocking { psychologistRoom.localParticipant.setMicrophoneEnabled(true) }
            composeRule.waitUntil(5_000) { count("Microfone ligado") == 2 }
            composeRule.tap("Desligar microfone")
            composeRule.waitForText("Ligar microfone")
            assertEquals(0, count("Não foi possível alterar o microfone.") + count("Não foi possível alternar a câmera."))
            composeRule.tap("Sair da sala")
            composeRule.waitForText("Olá, Carla Dias.")
        }
        psychologistRoom.disconnect()
    }

    @Test
    fun psychologistEndsTheSessionFromTheRoom() {
        val id = session()
        val patientRoom = joinAs("carla@exemplo.com", id)
        launchApp().use { scenario ->
            composeRule.signIn("psi@exemplo.com")
            composeRule.waitForText(ProfessionalTab.PATIENTS.label)
            enterRoom(scenario, id)
            composeRule.waitForText("Carla Dias")
            composeRule.tap("Encerrar atendimento")
            composeRule.tap("Encerrar", scroll = false)
            composeRule.waitForText(ProfessionalTab.PATIENTS.label)
        }
        assertEquals("COMPLETED", status(id))
        patientRoom.disconnect()
    }

    @Test
    fun clinicalAssistantAnswerIsShownAndSavedWithTheSession() {
        val id = session()
        launchApp().use { scenario ->
            composeRule.signIn("psi@exemplo.com")
            composeRule.waitForText(ProfessionalTab.PATIENTS.label)
            enterRoom(scenario, id)
            composeRule.waitForText("Assistente Clínico Beta")
            composeRule.fill("Termo", "ruminação")
            composeRule.tap("ACT")
            composeRule.tap("Consultar")
            composeRule.waitForText("Sugestão:")
            composeRule.tap("Salvar na sessão")
            composeRule.waitForText("Consulta salva nesta sessão.")
        }
        val saved = context.getSharedPreferences("consistencia_clinical_assistant_notes", Context.MODE_PRIVATE)
            .getString("appointment_$id", null)!!
        assertTrue(saved.contains("\"term\":\"ruminação\"") && saved.contains("\"approach\":\"ACT\""))
    }

    // ---- rules ----

    @Test
    fun resolverTakesTheLocalTrackAndTheFirstRemoteOne() {
        val rooms = List(3) { n -> LiveKit.create(context).also { runBlocking { it.connect("ws://127.0.0.1/livekit", "consistencia-x:user$n:r") } } }
        val (local, first, second) = rooms.map { it.localParticipant }
        val tracks = listOf(first, local, second).map { TrackReference(it, Track.Source.CAMERA, false) }
        val resolved = SalaParticipantResolver.resolve(tracks, rooms[0])
        assertSame(local, resolved.local?.participant)
        assertSame(first, resolved.remote?.participant)
        assertNull(SalaParticipantResolver.resolve(tracks.filter { it.participant == local }, rooms[0]).remote)
        rooms.forEach(Room::disconnect)
    }

    @Test
    fun mediaControlsKeepTheirStateAndGiveANoticeWhenTheyFail() = runBlocking {
        val room = LiveKit.create(context).apply { connect("ws://127.0.0.1/livekit", "consistencia-x:user:r") }
        val media = LocalMedia(room.localParticipant)
        // A camera that is off cannot switch.
        assertEquals("camera_switch_unavailable", SalaCameraController.switch(media).exceptionOrNull()?.message)
        assertTrue(SalaDisconnectController.disconnect(room).isSuccess)
        val mic = held(false)
        val camera = held(false)
        val notice = held<String?>(null)
        microphoneToggle(media, mic, notice)
        assertEquals("Não foi possível alterar o microfone.", notice.value)
        toggleCamera(media, camera, notice)
        assertEquals("Não foi possível alterar a câmera.", notice.value)
        assertFalse(mic.value || camera.value)
    }

    @Test
    fun roomIsRefusedForASessionNotConfirmed() {
        val id = session(confirmed = false)
        launchApp().use { scenario ->
            composeRule.signIn("carla@exemplo.com")
            composeRule.waitForText("Olá, Carla Dias.")
            enterRoom(scenario, id)
            composeRule.waitForText("A Sala Consistência está disponível apenas para sessões confirmadas.")
            assertEquals(0, count("Ligar microfone"))
        }
    }

    @Test
    fun endingBeforeThePatientJoinedPointsToTheAbsenceFlow() = runBlocking {
        val id = session(startedMinutesAgo = 25)
        val room = joinAs("psi@exemplo.com", id)
        val appointment = TelehealthAppointment(id, "", startsAt = 0L, endsAt = 0L, meetingUrl = "", status = "CONFIRMED")
        val ending = held(true)
        val dialog = held(true)
        val error = held<String?>(null)
        var ended = false
        FirebaseAuth.getInstance().signInWithEmailAndPassword("psi@exemplo.com", TEST_PASSWORD).result
        sessionEndTreatment(context, appointment, room, { ended = true }, ending, dialog, error)
        assertEquals("O paciente ainda não entrou nesta sessão. Use o fluxo de ausência quando aplicável.", error.value)
        assertTrue(dialog.value && !ending.value && !ended)
        assertEquals("CONFIRMED", status(id))
        room.disconnect()
    }

    @Test
    fun clinicalAssistantWithoutATermAsksForOne() = runBlocking {
        val response = held<ClinicalAssistantResponse?>(ClinicalAssistantResponse("a", "b", "c"))
        val status = held<String?>(null)
        val querying = held(true)
        clinicalAssistantQuery(context, TherapeuticApproach.CBT, held("   "), response, held(true), status, querying)
        assertEquals("Digite um termo para consultar.", status.value)
        assertNull(response.value)
        assertFalse(querying.value)
    }

    /**
     * A state holder outside Compose's snapshots: written from the test thread with no composition
     * running, a snapshot state would leave an apply pending that a later test's Compose waits for.
     */
    private class Held<T>(override var value: T) : MutableState<T> {
        override fun component1() = value
        override fun component2(): (T) -> Unit = { value = it }
    }

    private fun <T> held(value: T): MutableState<T> = Held(value)

    // ---- set-up helpers (the same as the psychologist's tests use; dropped once those land) ----

    private fun seedApprovedPsychologist(email: String, name: String = "Paula Souza", code: String = "PSI23456"): LocalUser {
        val user = seedAccount(email, UserRole.PSYCHOLOGIST)
        FirebaseAuth.getInstance().setCustomUserClaims(user.id, mapOf("psychologist" to true))
        val db = FirebaseFirestore.getInstance()
        db.collection("users").document(user.id).update(mapOf("name" to name, "professionalStatus" to "APPROVED", "professionalCode" to code))
        db.collection("professionalCodes").document(code).set(mapOf("professionalId" to user.id, "displayName" to name))
        return user.copy(name = name, professionalCode = code, professionalStatus = ProfessionalStatus.APPROVED)
    }

    private fun seedLinkedPatient(email: String, name: String, code: String = "PSI23456"): LocalUser = runBlocking {
        val user = seedAccount(email)
        FirebaseFirestore.getInstance().collection("users").document(user.id).update("name", name)
        FirebaseCloudRepository.createOrNull(ApplicationProvider.getApplicationContext())!!
            .linkProfessional(user.id, name, code, true, true, true)
        user.copy(name = name)
    }

    private fun idToken(email: String): String {
        val auth = FirebaseAuth.getInstance()
        val token = auth.signInWithEmailAndPassword(email, TEST_PASSWORD).result.user!!.getIdToken(true).result.token!!
        auth.signOut()
        return token
    }

    private fun callBackend(token: String, method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(BuildConfig.BACKEND_BASE_URL.trimEnd('/') + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val status = connection.responseCode
        val text = (if (status in 200..299) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
        check(status in 200..299) { "$method $path: $status $text" }
        return JSONObject(text)
    }
}
