/*
 * Exercises the online room and the clinical assistant end to end. Each UI test seeds a
 * psychologist, a linked patient and a confirmed appointment through backendCall, launches the
 * app, signs in through the compose rule and waits for texts on screen. Results are then checked
 * in BackendStandIn.data or in SharedPreferences. The other party in a call is a LiveKit Room that
 * the test joins itself with credentials from LiveKitRoomService, and it is disconnected only
 * after the launched app is closed. The closing tests call the participant resolver, the media
 * controllers and the assistant query directly, with Held values in place of Compose state. The
 * startsAt field is written by session and read by openTheSessionMenu, so session has to run
 * first.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.pelbevel.app.backend.BackendStandIn
import com.google.firebase.auth.FirebaseAuth
import io.livekit.android.LiveKit
import io.livekit.android.compose.types.LocalMedia
import io.livekit.android.compose.types.TrackReference
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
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

/** The online room jobs and the clinical assistant through MainActivity against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class RoomJobsTest {
    /**
     * Kept as a field so the helpers below can drive it; it takes effect only through the
     * RuleChain, not on its own.
     */
    private val composeRule = createAppComposeRule()

    /**
     * AppHostRule is the outer rule, so it is set up before the compose rule and torn down after
     * it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHostRule()).around(composeRule)

    /**
     * A getter, so every use asks ApplicationProvider again instead of holding a context across
     * tests.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * One minute in milliseconds; session multiplies startedMinutesAgo by it.
     */
    private val minute = 60_000L

    /** When the session of [session] starts. */
    private var startsAt = 0L

    /**
     * An approved psychologist (psi@), a linked patient Carla Dias (carla@) and a session between
     * them that began [startedMinutesAgo] minutes ago (a negative number: still to come), confirmed
     * by the patient.
     */
    private fun session(startedMinutesAgo: Long = 1): String {
        seedApprovedPsychologist("psi@exemplo.com")
        val patient = seedLinkedPatient("carla@exemplo.com", "Carla Dias")
        // With startedMinutesAgo = 25 the start is 25 × 60 000 = 1 500 000 ms before now; with
        // -120 it is 7 200 000 ms, two hours, ahead.
        startsAt = System.currentTimeMillis() - startedMinutesAgo * minute
        // The psychologist's token creates a 50-minute appointment, and its id is read from the
        // reply's appointment object.
        val id = backendCall(idTokenFor("psi@exemplo.com"), "POST", "/v1/telehealth/appointments", JSONObject()
            .put("patientId", patient.id).put("startsAt", startsAt)
            .put("durationMinutes", 50))
            .getJSONObject("appointment").getString("id")
        // The patient's own token confirms it; later tests expect status CONFIRMED until the
        // session is ended or closed by absence.
        backendCall(idTokenFor("carla@exemplo.com"), "POST", "/v1/telehealth/appointments/$id/confirm", JSONObject())
        return id
    }

    /** Joins the room as [email]'s own app would: credentials from the backend, then the room. */
    private fun joinAs(email: String, appointmentId: String): Room = runBlocking {
        // Reading result straight away needs the sign-in task to be finished, since an unfinished
        // Task throws there; the credentials are then requested while signed in as email.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, TEST_PASSWORD).result
        // The finally block signs out even when the cast below throws, so the app launched
        // afterwards does not inherit this user.
        try {
            // Any LiveKitAccessResult other than Ready fails the cast with ClassCastException, and
            // so fails the test.
            val access = LiveKitRoomService.requestCredentials(context, appointmentId) as LiveKitAccessResult.Ready
            // apply returns the Room itself after connect, which suspends and so runs inside
            // runBlocking.
            LiveKit.create(context).apply { connect(access.credentials.serverUrl, access.credentials.participantToken) }
        } finally {
            FirebaseAuth.getInstance().signOut()
        }
    }

    /** The patient enters from the session's card in the Sessão tab. */
    private fun patientEntersTheRoom() {
        composeRule.signIn("carla@exemplo.com")
        composeRule.waitForText("Olá, Carla Dias.")
        // The session card is reached through the tab whose label is AppTab.DIARY.label; scrolling
        // is off because the tab bar is tapped in place.
        composeRule.tap(AppTab.DIARY.label, scroll = false)
        composeRule.tap("Entrar na sala")
        // The room's title marks that the room screen has opened.
        composeRule.waitForText("Sala Consistência")
    }

    /** The psychologist, signed in, opens the menu of the session's card in the Agenda tab, at the session's month. */
    private fun openTheSessionMenu() {
        // Waiting for the patients tab label makes sure the professional home is showing before
        // its tabs are tapped.
        composeRule.waitForText(ProfessionalTab.PATIENTS.label)
        composeRule.tap(ProfessionalTab.APPOINTMENTS.label, scroll = false)
        // Uses the startsAt left by session, so the agenda shows the month that holds the
        // appointment.
        composeRule.showAgendaMonthOf(startsAt)
        // The card's options button is found by a content description that includes the patient's
        // name, and is scrolled into view before the click.
        composeRule.onNode(composeRule.waitForNode(hasContentDescription("Opções da sessão de Carla Dias"))).performScrollTo().performClick()
    }

    /** The psychologist enters from the session card's menu in the Agenda tab. */
    private fun psychologistEntersTheRoom() {
        composeRule.signIn("psi@exemplo.com")
        openTheSessionMenu()
        composeRule.tap("Entrar na sala", scroll = false)
        composeRule.waitForText("Sala Consistência")
    }

    /**
     * Counts matching semantics nodes, which lets tests assert exact numbers such as two "off"
     * labels at once.
     */
    private fun count(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * getValue throws if the id is unknown, so a missing appointment fails the test instead of
     * yielding null.
     */
    private fun status(appointmentId: String) = BackendStandIn.data.appointments.getValue(appointmentId).status

    @Test
    fun patientAndPsychologistMeetInTheRoomToggleMediaAndLeave() {
        val id = session()
        // The psychologist's side is a room joined from the test, so the patient's screen has a
        // remote participant to show.
        val psychologistRoom = joinAs("psi@exemplo.com", id)
        launchApp().use {
            patientEntersTheRoom()
            composeRule.waitForText("Pronta para sessões confirmadas.")
            composeRule.waitForText("Você (Carla Dias)")
            composeRule.waitForText("Paula Souza")
            // Both tiles, the patient's own and the remote one, start with the microphone off.
            assertEquals(2, count("Microfone desligado"))
            composeRule.tap("Ligar microfone")
            composeRule.tap("Ligar câmera")
            composeRule.waitForText("Desligar câmera")
            assertEquals(1, count("Microfone ligado"))
            assertEquals(1, count("Câmera ligada"))
            composeRule.tap("Alternar câmera")
            // Turning on the remote microphone from the test side must show up on the patient's
            // screen, so the wait polls until the "on" label appears twice.
            runBlocking { psychologistRoom.localParticipant.setMicrophoneEnabled(true) }
            composeRule.waitUntil(5_000) { count("Microfone ligado") == 2 }
            composeRule.tap("Desligar microfone")
            composeRule.waitForText("Ligar microfone")
            // Both failure notices are absent after all the toggles and the camera switch.
            assertEquals(0, count("Não foi possível alterar o microfone.") + count("Não foi possível alternar a câmera."))
            composeRule.tap("Sair da sala")
            composeRule.waitForText("Olá, Carla Dias.")
        }
        // Disconnected after use has closed the app, so the remote participant stays in the room
        // for the whole UI flow.
        psychologistRoom.disconnect()
    }

    @Test
    fun psychologistEndsTheSessionFromTheRoom() {
        val id = session()
        // Here the patient is the remote side, joined before the app opens, so the room sees the
        // patient as present.
        val patientRoom = joinAs("carla@exemplo.com", id)
        launchApp().use {
            psychologistEntersTheRoom()
            composeRule.waitForText("Paciente na sala.")
            composeRule.waitForText("Carla Dias")
            composeRule.tap("Encerrar atendimento")
            // The second "Encerrar" is the confirm button of the dialog opened by the previous
            // tap.
            composeRule.tap("Encerrar", scroll = false)
            composeRule.waitForText(ProfessionalTab.PATIENTS.label)
        }
        // Ending from the room moves the appointment to COMPLETED in the backend data.
        assertEquals("COMPLETED", status(id))
        patientRoom.disconnect()
    }

    @Test
    fun clinicalAssistantAnswerIsShownAndSavedWithTheSession() {
        val id = session()
        launchApp().use {
            psychologistEntersTheRoom()
            // Fills the term field, picks the ACT approach and sends the query.
            composeRule.fill("Termo", "ruminação")
            composeRule.tap("ACT")
            composeRule.tap("Consultar")
            composeRule.waitForText("Sugestão:")
            composeRule.tap("Salvar na sessão")
            composeRule.waitForText("Consulta salva nesta sessão.")
        }
        // The saved query is stored under the key appointment_<id>; !! fails the test if nothing
        // was saved.
        val saved = context.getSharedPreferences("consistencia_clinical_assistant_notes", Context.MODE_PRIVATE)
            .getString("appointment_$id", null)!!
        // Only the term and the approach are checked, as JSON fragments inside the saved string.
        assertTrue(saved.contains("\"term\":\"ruminação\"") && saved.contains("\"approach\":\"ACT\""))
    }

    // ---- rules ----

    @Test
    fun resolverTakesTheLocalTrackAndTheFirstRemoteOne() {
        // Three separately connected rooms, each of which supplies one local participant.
        val rooms = List(3) { n -> LiveKit.create(context).also { runBlocking { it.connect("ws://127.0.0.1/livekit", "consistencia-x:user$n:r") } } }
        val (local, first, second) = rooms.map { it.localParticipant }
        // The list order is first, local, second, so the local track is not first and the resolver
        // has to pick it by identity rather than by position.
        val tracks = listOf(first, local, second).map { TrackReference(it, Track.Source.CAMERA, false) }
        // rooms[0] is the room whose local participant is local, so that track is the local one
        // and first is the earliest remaining track.
        val resolved = SalaParticipantResolver.resolve(tracks, rooms[0])
        assertSame(local, resolved.local?.participant)
        assertSame(first, resolved.remote?.participant)
        // With only the local track left there is no remote one, and remote is null.
        assertNull(SalaParticipantResolver.resolve(tracks.filter { it.participant == local }, rooms[0]).remote)
        rooms.forEach(Room::disconnect)
    }

    @Test
    fun mediaControlsKeepTheirStateAndGiveANoticeWhenTheyFail() = runBlocking {
        val room = LiveKit.create(context).apply { connect("ws://127.0.0.1/livekit", "consistencia-x:user:r") }
        val media = LocalMedia(room.localParticipant)
        // A camera that is off cannot switch.
        assertEquals("camera_switch_unavailable", SalaCameraController.switch(media).exceptionOrNull()?.message)
        // Disconnecting the room before the toggles makes both of them fail, which is what reaches
        // the notice path.
        SalaDisconnectController.disconnect(room)
        val mic = held(false)
        val camera = held(false)
        val notice = held<String?>(null)
        microphoneToggle(media, mic, notice)
        assertEquals("Não foi possível alterar o microfone.", notice.value)
        toggleCamera(media, camera, notice)
        assertEquals("Não foi possível alterar a câmera.", notice.value)
        // After the failures both flags still read false, so a failed toggle does not flip the
        // shown state.
        assertFalse(mic.value || camera.value)
    }

    @Test
    fun thePatientsRoomClosesByItselfWhenThePsychologistEndsTheSession() {
        val id = session()
        // The token is taken before joinAs signs in and out, and is used later to end the session
        // as the psychologist.
        val psychologistToken = idTokenFor("psi@exemplo.com")
        val psychologistRoom = joinAs("psi@exemplo.com", id)
        launchApp().use {
            patientEntersTheRoom()
            composeRule.waitForText("Paula Souza")
            // The session is ended straight through the backend while the patient is in the room,
            // with no tap on the patient's screen.
            backendCall(psychologistToken, "POST", "/v1/telehealth/appointments/$id/end-session", JSONObject())
            // The patient's screen returns home by itself, and no room title remains.
            composeRule.waitForText("Olá, Carla Dias.")
            assertEquals(0, count("Sala Consistência"))
            composeRule.tap(AppTab.DIARY.label, scroll = false)
            composeRule.waitForText("Concluída")
        }
        psychologistRoom.disconnect()
    }

    @Test
    fun aConfirmedSessionBeforeItsStartOffersNoRoom() {
        // The session starts two hours from now, so it is confirmed but not yet open.
        session(startedMinutesAgo = -120)
        launchApp().use {
            composeRule.signIn("carla@exemplo.com")
            composeRule.tap(AppTab.DIARY.label, scroll = false)
            composeRule.waitForText("Confirmada")
            assertEquals(0, count("Entrar na sala"))
            composeRule.tap(AppTab.PROFILE.label, scroll = false)
            // Signs the patient out so the same launched app can sign in as the psychologist.
            composeRule.tap("Sair")
            composeRule.signIn("psi@exemplo.com")
            openTheSessionMenu()
            composeRule.waitForText("Cancelar sessão")
            assertEquals(0, count("Entrar na sala"))
        }
    }

    @Test
    fun endingBeforeThePatientJoinedPointsToTheAbsenceFlowWhichEndsTheSession() {
        // Started 25 minutes ago, so the room is open but the patient never joined.
        val id = session(startedMinutesAgo = 25)
        launchApp().use {
            psychologistEntersTheRoom()
            composeRule.waitForText("Paciente ainda não entrou na sala.")
            composeRule.tap("Encerrar atendimento")
            composeRule.tap("Encerrar", scroll = false)
            composeRule.waitForText("O paciente ainda não entrou nesta sessão. Use o fluxo de ausência quando aplicável.")
            // The refused ending leaves the appointment CONFIRMED.
            assertEquals("CONFIRMED", status(id))
            composeRule.tap("Cancelar", scroll = false)
            composeRule.tap("Encerrar por ausência")
            composeRule.tap("Encerrar sessão", scroll = false)
            composeRule.waitForText(ProfessionalTab.PATIENTS.label)
        }
        // Only the absence flow moves the appointment to NO_SHOW.
        assertEquals("NO_SHOW", status(id))
    }

    @Test
    fun clinicalAssistantWithoutATermAsksForOne() = runBlocking {
        val response = held<ClinicalAssistantResponse?>(ClinicalAssistantResponse("a", "b", "c"))
        val status = held<String?>(null)
        val querying = held(true)
        // A term of spaces only counts as blank; response starts non-null and querying starts
        // true, so the asserts show that both are reset.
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
        /**
         * component1 and component2 allow destructuring, as with Compose's own state, and the
         * setter writes the plain field.
         */
        override fun component1() = value
        override fun component2(): (T) -> Unit = { value = it }
    }

    /**
     * Typed as MutableState so these values can be passed wherever the app's functions expect
     * Compose state.
     */
    private fun <T> held(value: T): MutableState<T> = Held(value)
}
