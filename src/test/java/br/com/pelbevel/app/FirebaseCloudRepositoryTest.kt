/*
 * Tests FirebaseCloudRepository under AppHostRule: registration rules, the metrics copy kept
 * beside each check-in, and what a linked professional can read. The repository is lazy, so it is
 * built only after the rule has run. db reads Firestore directly, to see documents that the
 * repository writes or to write documents it must find.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FirebaseCloudRepositoryTest {
    @get:Rule
    val host = AppHostRule()

    private val repository by lazy {
        // The !! fails the test at once if createOrNull gives null.
        FirebaseCloudRepository.createOrNull(ApplicationProvider.getApplicationContext<Context>())!!
    }
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * The defaults make a patient with an eight-letter password, and each case overrides only the
     * part under test.
     */
    private fun register(email: String, role: UserRole = UserRole.PATIENT, crp: String = "", password: String = "segredo123") =
        runBlocking { repository.register("Nome", email, password, role, crp, "(11) 98765-4321") }

    @Test
    fun registerRefusesAdminsBadCrpAndShortPasswordsBeforeAnyAccountExists() {
        assertThrows(IllegalArgumentException::class.java) { register("a@exemplo.com", UserRole.ADMIN) }
        assertThrows(IllegalArgumentException::class.java) { register("a@exemplo.com", UserRole.PSYCHOLOGIST, "12345") }
        assertThrows(IllegalArgumentException::class.java) { register("a@exemplo.com", password = "curta") }
        // None of the refused calls left a signed-in user, so validation runs before an account is
        // made.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(UserRole.PATIENT, register("a@exemplo.com").role)
    }

    @Test
    fun checkInsKeepAMetricsCopyWithoutFreeTextAndAreDeletedWithIt() = runBlocking {
        val uid = register("p@exemplo.com").id
        val checkIn = CheckIn(mood = 7, anxiety = 3, energy = 5, note = "nota", smallAction = "andar", reflection = "ok", clarity = 4)
        repository.saveCheckIn(uid, checkIn)
        assertEquals(listOf(checkIn), repository.loadCheckIns(uid))
        val metric = db.collection("users").document(uid).collection("metrics").document(checkIn.id).get().await()
        // Only createdAt and the numeric fields are copied; note, smallAction and reflection are
        // not.
        assertEquals(setOf("createdAt", "mood", "anxiety", "energy", "tension", "clarity"), metric.data?.keys)

        repository.deleteCheckIn(uid, checkIn.id)
        assertTrue(repository.loadCheckIns(uid).isEmpty())
        // Deleting the check-in also removes its metrics document.
        assertFalse(db.collection("users").document(uid).collection("metrics").document(checkIn.id).get().await().exists())
    }

    @Test
    fun aLinkedProfessionalSeesOnlyWhatActivePatientsShare() = runBlocking {
        val patient = register("p@exemplo.com").id
        // The code document is written directly so the lookup in linkProfessional has something to
        // find.
        db.collection("professionalCodes").document("PSI-ABC123")
            .set(mapOf("professionalId" to "psi-1", "displayName" to "Dra. Ana")).await()
        repository.saveCheckIn(patient, CheckIn(mood = 6, anxiety = 2, energy = 8, note = "privado", smallAction = "", reflection = "", tension = 4, clarity = 9))
        repository.saveGoal(patient, Goal(title = "Dormir cedo"))
        repository.publishSessionSummary(patient, "Resumo")
        // With all three boolean arguments false the link is refused with
        // IllegalArgumentException, even though the code exists.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repository.linkProfessional(patient, "Paula", "psi-abc123", false, false, false) }
        }
        // An unknown code gives IllegalStateException instead.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { repository.linkProfessional(patient, "Paula", "PSI-000000", false, true, false) }
        }
        // Name and code are trimmed, and the lowercase code still finds the PSI-ABC123 document;
        // only the second flag is true here.
        val (share, professional) = repository.linkProfessional(patient, " Paula ", " psi-abc123 ", false, true, false)
        assertEquals(listOf("psi-1", "Dra. Ana", "Paula"), listOf(professional.id, share.professionalDisplayName, share.patientDisplayName))
        // An ENDED share with the same professional, which must not count as a linked patient.
        db.collection("shares").document("ended").set(mapOf("patientId" to "ended", "professionalId" to "psi-1",
            "shareTrends" to true, "relationshipStatus" to "ENDED")).await()

        // single() fails if the ended share is listed too.
        val view = repository.linkedPatients("psi-1").single()
        assertEquals("Paula", view.profile.name)
        // Only the second flag was set: check-ins come through with mood, tension and clarity but
        // a blank note, while goals and the session summary are not shared.
        assertEquals(listOf(listOf(6, 4, 9)), view.checkIns.map { listOf(it.mood, it.tension, it.clarity) })
        assertEquals(listOf(""), view.checkIns.map { it.note })
        assertTrue(view.goals.isEmpty())
        assertNull(view.sessionSummary)
        assertNotNull(repository.currentSharing(patient))
    }
}
