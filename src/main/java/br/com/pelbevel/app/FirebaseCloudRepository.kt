/*
 * Wraps Firebase Authentication and Cloud Firestore behind suspend functions for accounts,
 * consent, profiles, check-ins, goals and patient-to-professional sharing. Instances come only
 * from createOrNull, which reuses or initializes a FirebaseApp and returns null if any setup step
 * throws. The suspend operations await their Tasks, so failures reach the caller as exceptions
 * except where runCatching turns them into null. Per-user data lives under users/{uid} with
 * checkIns, metrics, goals and consentHistory subcollections. shares and sharedSummaries are keyed
 * by patient id, so a patient has at most one share and one summary, and writes that span
 * documents go through batches so they change together.
 */
package br.com.pelbevel.app

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.WriteBatch
import kotlinx.coroutines.tasks.await
import java.io.IOException
import java.util.Locale

/**
 * Holds one FirebaseAuth and one FirebaseFirestore bound to the same app. The signed-in user is
 * not cached here; methods that need it read auth.currentUser when they are called.
 */
class FirebaseCloudRepository private constructor(
    private val auth: FirebaseAuth,
    private val db: FirebaseFirestore
) {
    /**
     * Checks only the local auth session, not whether a users document exists for it.
     */
    fun hasSession(): Boolean = auth.currentUser != null

    /**
     * Signs out locally; the repository keeps no other session state to clear.
     */
    fun logout() = auth.signOut()

    /**
     * Uses the cached token unless it has expired, and yields null both with no signed-in user and
     * when fetching fails.
     */
    suspend fun currentIdToken(): String? = runCatching {
        auth.currentUser?.getIdToken(false)?.await()?.token
    }.getOrNull()

    /**
     * Null both when App Check is off in the build and when fetching the token fails, so callers
     * cannot tell the two apart.
     */
    suspend fun currentAppCheckToken(): String? {
        if (!BuildConfig.APP_CHECK_ENABLED) return null
        return runCatching {
            FirebaseAppCheck.getInstance().getAppCheckToken(false).await().token
        }.getOrNull()
    }

    @Throws(IOException::class)
    suspend fun register(
        name: String, email: String, password: String, role: UserRole,
        crpNumber: String, phoneNumber: String
    ): LocalUser {
        // Checked before anything else, so the stored role can never be ADMIN through this path;
        // loadCurrentProfile adds ADMIN only from a token claim.
        if (role == UserRole.ADMIN) throw IllegalArgumentException("Contas administrativas não podem ser criadas pelo aplicativo.")
        val cleanName = name.trim()
        val cleanEmail = email.trim().lowercase(Locale.ROOT)
        val cleanCrp = crpNumber.trim().uppercase(Locale.ROOT)
        val cleanPhone = phoneNumber.filter(Char::isDigit)
        // Computed for every role, but stored only for psychologists below; "05/12345" gives "05".
        val region = cleanCrp.take(2)
        require(cleanName.length >= 2) { "Digite seu nome." }
        require(cleanEmail.contains("@")) { "Digite um e-mail válido." }
        require(password.length >= 8) { "Use uma senha com pelo menos 8 caracteres." }
        // Counted after non-digits are dropped, so "(11) 98765-4321" counts 11 and passes while
        // "98765-4321" counts 9 and fails.
        require(cleanPhone.length in 10..11) { "Informe um número de celular/WhatsApp válido com DDD." }
        // Only psychologists need a CRP: two digits, an optional '/', '.' or '-', then four to six
        // digits. "05/12345" and "0512345" pass, "5/12345" fails.
        require(role != UserRole.PSYCHOLOGIST || cleanCrp.matches(Regex("^\\d{2}[/.-]?\\d{4,6}$"))) {
            "Informe o CRP completo, por exemplo 05/12345."
        }
        // Creating the account also signs the new user in, so currentUser is this user from here
        // on.
        val credential = auth.createUserWithEmailAndPassword(cleanEmail, password).await()
        val user = credential.user ?: error("Conta criada sem identificador.")
        // Psychologists start PENDING; every other role carries NOT_APPLICABLE.
        val status = if (role == UserRole.PSYCHOLOGIST) ProfessionalStatus.PENDING else ProfessionalStatus.NOT_APPLICABLE
        val local = LocalUser(
            id = user.uid, name = cleanName, email = cleanEmail, consentAt = 0L,
            consentVersion = "pending", role = role, professionalCode = null, professionalStatus = status,
            crpNumber = if (role == UserRole.PSYCHOLOGIST) cleanCrp else null,
            crpRegion = if (role == UserRole.PSYCHOLOGIST) region else null,
            phoneNumber = cleanPhone
        )
        // The profile document id is the auth uid, which loadProfileDocument later relies on to
        // find it.
        val userReference = db.collection("users").document(user.uid)
        // The profile and, for psychologists, the application document are written in one batch,
        // so either both exist or neither does. If it fails, the new auth account is deleted so the
        // same e-mail can register again.
        try { db.runBatch { batch: WriteBatch ->
            batch.set(userReference, local.toCloudMap())
            // The application is keyed by uid as well, so each user has at most one application
            // document.
            if (role == UserRole.PSYCHOLOGIST) {
                val applicationReference = db.collection("professionalApplications").document(user.uid)
                batch.set(applicationReference, mapOf(
                    "uid" to user.uid, "displayName" to cleanName, "email" to cleanEmail,
                    "crpNumber" to cleanCrp, "crpRegion" to region, "phoneNumber" to cleanPhone,
                    "status" to ProfessionalStatus.PENDING.name, "submittedAt" to System.currentTimeMillis(),
                    "reviewNote" to ""
                ))
            }
        }.await() } catch (error: Exception) {
            // A failed deletion is ignored, so the caller always sees the original batch error.
            runCatching { user.delete().await() }
            throw error
        }
        // A failed verification e-mail does not undo the registration.
        runCatching { user.sendEmailVerification().await() }
        // Returns the profile built here rather than re-reading it, so no token claims are merged
        // into it.
        return local
    }

    /**
     * The e-mail is only trimmed here, whereas register also lowercases it. A successful sign-in
     * with no users document ends in an error instead of a null profile.
     */
    suspend fun login(email: String, password: String): LocalUser {
        auth.signInWithEmailAndPassword(email.trim(), password).await()
        return loadCurrentProfile() ?: error("Perfil da conta não encontrado no banco.")
    }

    /**
     * Forcing a new token picks up custom claims changed on the server since the last token, so
     * the rebuilt profile reflects them.
     */
    suspend fun forceRefreshCurrentProfile(): LocalUser? {
        auth.currentUser?.getIdToken(true)?.await()
        return loadCurrentProfile()
    }

    /**
     * Null with no signed-in user or no users document. Permissions are the stored role plus any
     * admin or psychologist claims; a stored PATIENT with the admin claim gets {PATIENT, ADMIN}.
     */
    suspend fun loadCurrentProfile(): LocalUser? {
        val user = auth.currentUser ?: return null
        val token = user.getIdToken(false).await()
        val base = loadProfileDocument(user.uid) ?: return null
        // Custom claims grant extra roles on top of the stored profile role.
        val isAdmin = token.claims["admin"] == true
        val isPsychologist = token.claims["psychologist"] == true
        val permissions = buildSet {
            add(base.role)
            if (isAdmin) add(UserRole.ADMIN)
            if (isPsychologist) add(UserRole.PSYCHOLOGIST)
        }
        // A stored psychologist whose token has the psychologist claim is reported APPROVED even
        // if the stored status still reads PENDING.
        return if (base.role == UserRole.PSYCHOLOGIST && isPsychologist) {
            base.copy(professionalStatus = ProfessionalStatus.APPROVED, permissions = permissions)
        } else base.copy(permissions = permissions)
    }

    /**
     * Returns another user's profile as stored, with no token claims merged.
     */
    suspend fun loadProfile(uid: String): LocalUser? = loadProfileDocument(uid)

    private suspend fun loadProfileDocument(uid: String): LocalUser? {
        val document = db.collection("users").document(uid).get().await()
        if (!document.exists()) return null
        // A missing or unrecognized role string falls back to PATIENT instead of failing the read.
        val role = runCatching { UserRole.valueOf(document.getString("role") ?: UserRole.PATIENT.name) }
            .getOrDefault(UserRole.PATIENT)
        // A document without consentVersion reads as "legacy", which differs from the "pending"
        // that register writes.
        return LocalUser(
            id = uid, name = document.getString("name").orEmpty(), email = document.getString("email").orEmpty(),
            consentAt = document.getLong("consentAt") ?: 0L,
            consentVersion = document.getString("consentVersion") ?: "legacy",
            role = role, professionalCode = document.getString("professionalCode"),
            professionalStatus = runCatching {
                // A missing status defaults by role, PENDING for psychologists; an unrecognized
                // value falls to NOT_APPLICABLE through getOrDefault.
                ProfessionalStatus.valueOf(document.getString("professionalStatus") ?: if (role == UserRole.PSYCHOLOGIST) ProfessionalStatus.PENDING.name else ProfessionalStatus.NOT_APPLICABLE.name)
            }.getOrDefault(ProfessionalStatus.NOT_APPLICABLE),
            crpNumber = document.getString("crpNumber"), crpRegion = document.getString("crpRegion"),
            phoneNumber = document.getString("phoneNumber"), address = document.getString("address"),
            birthDate = document.getString("birthDate"),
            professionalApproach = document.getString("professionalApproach").orEmpty(),
            professionalSkills = (document.get("professionalSkills") as? List<*>)?.filterIsInstance<String>().orEmpty()
        )
    }

    /**
     * Builds an action link that this Android package handles in-app, asking for the app to be
     * installed when missing. Any other FirebaseAuthException, from either attempt, reaches the
     * caller.
     */
    @Throws(FirebaseAuthException::class)
    suspend fun sendPasswordReset(email: String) {
        // Makes the e-mail use the device language.
        auth.useAppLanguage()
        val settings = ActionCodeSettings.newBuilder()
            .setUrl("https://app.example/redefinir-senha")
            .setAndroidPackageName("br.com.pelbevel.app", true, null)
            .setHandleCodeInApp(true)
            .setLinkDomain("links.example")
            .build()
        try {
            auth.sendPasswordResetEmail(email.trim(), settings).await()
        } catch (error: FirebaseAuthException) {
            // Falls back to the default reset link when the continue URL is rejected.
            if (error.errorCode !in setOf("ERROR_UNAUTHORIZED_DOMAIN", "ERROR_INVALID_CONTINUE_URI")) throw error
            // The retry sends without action settings, so the link uses the default handler
            // instead of opening the app.
            auth.sendPasswordResetEmail(email.trim()).await()
        }
    }

    /**
     * Completes normally for a valid code and throws otherwise; the e-mail address the check
     * returns is discarded.
     */
    suspend fun verifyPasswordResetCode(code: String) {
        auth.verifyPasswordResetCode(code).await()
    }

    suspend fun confirmPasswordReset(code: String, newPassword: String) {
        auth.confirmPasswordReset(code, newPassword).await()
    }

    /**
     * Both flags must be true, so only acceptance can be recorded. The history document is keyed
     * by version, so accepting the same version twice overwrites it rather than adding an entry.
     */
    suspend fun updateConsent(uid: String, acceptedTerms: Boolean, dataProcessingAuthorized: Boolean) {
        // Only the signed-in user may record consent for their own uid; a null session fails here
        // too.
        require(auth.currentUser?.uid == uid) { "A sessão atual não corresponde ao perfil do consentimento." }
        require(acceptedTerms && dataProcessingAuthorized) { "Os dois consentimentos são obrigatórios." }
        val timestamp = System.currentTimeMillis()
        val userReference = db.collection("users").document(uid)
        // update rather than set, so the whole batch fails if the users document does not exist;
        // both writes share one timestamp.
        db.runBatch { batch ->
            batch.update(userReference, mapOf("consentAt" to timestamp, "consentVersion" to CURRENT_CONSENT_VERSION))
            batch.set(userReference.collection("consentHistory").document(CURRENT_CONSENT_VERSION), mapOf(
                "userId" to uid, "version" to CURRENT_CONSENT_VERSION, "acceptedAt" to timestamp,
                "termsAccepted" to acceptedTerms, "dataProcessingAuthorized" to dataProcessingAuthorized
            ))
        }.await()
    }

    /**
     * Stores digits only, e.g. "(21) 3456-7890" is saved as "2134567890".
     */
    @Throws(IOException::class)
    suspend fun updatePhoneNumber(uid: String, phoneNumber: String) {
        val clean = phoneNumber.filter(Char::isDigit)
        require(clean.length in 10..11) { "Informe um celular/WhatsApp válido com DDD." }
        db.collection("users").document(uid).update("phoneNumber", clean).await()
    }

    /**
     * Validation uses the same rules as register; a valid name longer than 120 characters is cut
     * to 120.
     */
    @Throws(IOException::class)
    suspend fun updateProfessionalProfile(uid: String, name: String, phoneNumber: String) {
        val cleanName = name.trim()
        val cleanPhone = phoneNumber.filter(Char::isDigit)
        require(cleanName.length >= 2) { "Informe seu nome completo." }
        require(cleanPhone.length in 10..11) { "Informe um celular/WhatsApp válido com DDD." }
        db.collection("users").document(uid).update(
            mapOf(
                "name" to cleanName.take(120),
                "phoneNumber" to cleanPhone
            )
        ).await()
    }

    /**
     * The address is capped at 240 characters; birthDate is only trimmed, with no format check,
     * and empty values are written as empty strings.
     */
    suspend fun updatePatientProfile(
        uid: String,
        name: String,
        address: String,
        birthDate: String
    ) {
        require(name.trim().length >= 2) { "Informe seu nome completo." }
        db.collection("users").document(uid).update(
            mapOf(
                "name" to name.trim(),
                "address" to address.trim().take(240),
                "birthDate" to birthDate.trim()
            )
        ).await()
    }

    /**
     * Newest 100 entries by createdAt; missing fields become empty strings or 0 rather than
     * dropping the entry.
     */
    suspend fun loadAdminAudit(): List<AuditEvent> = db.collection("auditLogs")
        .orderBy("createdAt", Query.Direction.DESCENDING)
        .limit(100)
        .get()
        .await()
        .documents
        .map { document ->
            AuditEvent(
                id = document.id,
                action = document.getString("action").orEmpty(),
                actorUid = document.getString("actorUid").orEmpty(),
                targetUid = document.getString("targetUid").orEmpty(),
                createdAt = document.getLong("createdAt") ?: 0L,
                detail = document.getString("detail").orEmpty()
            )
        }

    /**
     * Entries without a uid are skipped, so fewer than 100 may come back. A missing or unknown
     * status reads as PENDING.
     */
    suspend fun loadProfessionalApplications(): List<ProfessionalApplication> = db.collection("professionalApplications")
        .orderBy("submittedAt", Query.Direction.DESCENDING)
        .limit(100)
        .get()
        .await()
        .documents
        .mapNotNull { document ->
            val uid = document.getString("uid") ?: return@mapNotNull null
            ProfessionalApplication(
                uid = uid,
                displayName = document.getString("displayName").orEmpty(),
                email = document.getString("email").orEmpty(),
                crpNumber = document.getString("crpNumber").orEmpty(),
                crpRegion = document.getString("crpRegion").orEmpty(),
                phoneNumber = document.getString("phoneNumber").orEmpty(),
                status = runCatching { ProfessionalStatus.valueOf(document.getString("status") ?: ProfessionalStatus.PENDING.name) }.getOrDefault(ProfessionalStatus.PENDING),
                submittedAt = document.getLong("submittedAt") ?: 0L,
                reviewNote = document.getString("reviewNote")
            )
        }

    /**
     * Reads the newest 100 and drops entries missing mood, anxiety or energy; tension and clarity
     * default to 0.
     */
    suspend fun loadCheckIns(uid: String): List<CheckIn> = db.collection("users").document(uid)
        .collection("checkIns").orderBy("createdAt", Query.Direction.DESCENDING).limit(100)
        .get().await().documents.mapNotNull { document ->
            CheckIn(
                id = document.id, createdAt = document.getLong("createdAt") ?: 0L,
                mood = document.getLong("mood")?.toInt() ?: return@mapNotNull null,
                anxiety = document.getLong("anxiety")?.toInt() ?: return@mapNotNull null,
                energy = document.getLong("energy")?.toInt() ?: return@mapNotNull null,
                note = document.getString("note").orEmpty(),
                smallAction = document.getString("smallAction").orEmpty(),
                reflection = document.getString("reflection").orEmpty(),
                tension = document.getLong("tension")?.toInt() ?: 0,
                clarity = document.getLong("clarity")?.toInt() ?: 0
            )
        }

    /**
     * The full entry goes to checkIns and a copy without the free-text fields goes to metrics
     * under the same id. loadSharedMetrics reads only metrics, so shared trends carry no notes.
     */
    suspend fun saveCheckIn(uid: String, item: CheckIn) {
        val checkIn = mapOf(
            "createdAt" to item.createdAt, "mood" to item.mood, "anxiety" to item.anxiety,
            "energy" to item.energy, "tension" to item.tension, "clarity" to item.clarity,
            "note" to item.note, "smallAction" to item.smallAction, "reflection" to item.reflection
        )
        val metric = mapOf(
            "createdAt" to item.createdAt, "mood" to item.mood, "anxiety" to item.anxiety,
            "energy" to item.energy, "tension" to item.tension, "clarity" to item.clarity
        )
        val userReference = db.collection("users").document(uid)
        // set rather than update, so saving an existing id replaces both documents in one batch.
        db.runBatch { batch ->
            batch.set(userReference.collection("checkIns").document(item.id), checkIn)
            batch.set(userReference.collection("metrics").document(item.id), metric)
        }.await()
    }

    /**
     * Deletes both copies together so metrics never keeps an entry whose check-in is gone.
     */
    suspend fun deleteCheckIn(uid: String, checkInId: String) {
        val userReference = db.collection("users").document(uid)
        db.runBatch { batch ->
            batch.delete(userReference.collection("checkIns").document(checkInId))
            batch.delete(userReference.collection("metrics").document(checkInId))
        }.await()
    }

    /**
     * Goals without a title are skipped; no order is requested, so results follow Firestore's
     * default document-id order.
     */
    suspend fun loadGoals(uid: String): List<Goal> = db.collection("users").document(uid)
        .collection("goals").get().await().documents.mapNotNull { document ->
            Goal(document.id, document.getString("title") ?: return@mapNotNull null, document.getBoolean("completed") ?: false)
        }

    /**
     * Replaces any goal already stored under this id.
     */
    suspend fun saveGoal(uid: String, item: Goal) {
        db.collection("users").document(uid).collection("goals").document(item.id)
            .set(mapOf("title" to item.title, "completed" to item.completed)).await()
    }

    /**
     * Also returns null when the stored document lacks patientId or professionalId.
     */
    suspend fun currentSharing(patientId: String): SharingAuthorization? {
        val document = db.collection("shares").document(patientId).get().await()
        return if (document.exists()) document.toSharingAuthorization() else null
    }

    /**
     * Looks the code up in professionalCodes, then overwrites the patient's single share document,
     * replacing any earlier link. The code is trimmed and uppercased first, so " ab12 " looks up
     * "AB12". The returned professional is built from the code document alone, marked APPROVED
     * with an empty e-mail.
     */
    suspend fun linkProfessional(
        patientId: String,
        patientDisplayName: String,
        code: String,
        shareSummary: Boolean,
        shareTrends: Boolean,
        shareGoals: Boolean
    ): Pair<SharingAuthorization, LocalUser> {
        require(shareSummary || shareTrends || shareGoals) { "Escolha ao menos um tipo de informação para compartilhar." }
        val professionalCode = code.trim().uppercase(Locale.ROOT)
        val codeDocument = db.collection("professionalCodes").document(professionalCode).get().await()
        check(codeDocument.exists()) { "Código profissional não encontrado." }
        val professionalId = codeDocument.getString("professionalId") ?: error("Código profissional inválido.")
        // A blank or missing display name falls back to a generic label.
        val displayName = codeDocument.getString("displayName").orEmpty().ifBlank { "Psicólogo(a)" }
        val professional = LocalUser(
            id = professionalId, name = displayName, email = "", consentAt = 0L,
            role = UserRole.PSYCHOLOGIST, professionalCode = professionalCode, professionalStatus = ProfessionalStatus.APPROVED
        )
        val authorization = SharingAuthorization(
            patientId = patientId, professionalId = professionalId,
            shareSummary = shareSummary, shareTrends = shareTrends, shareGoals = shareGoals,
            createdAt = System.currentTimeMillis(),
            patientDisplayName = patientDisplayName.trim().take(120),
            professionalDisplayName = professional.name,
            professionalCode = professionalCode
        )
        // set replaces the whole document, so fields absent from toCloudMap, such as
        // relationshipStatus, are removed.
        db.collection("shares").document(patientId).set(authorization.toCloudMap()).await()
        return authorization to professional
    }

    /**
     * Removes the share and the patient's published summary together, so a later link does not
     * inherit the old summary.
     */
    suspend fun revokeProfessional(patientId: String) {
        db.runBatch { batch ->
            batch.delete(db.collection("shares").document(patientId))
            batch.delete(db.collection("sharedSummaries").document(patientId))
        }.await()
    }

    /**
     * Shares whose relationshipStatus is absent or ACTIVE are listed; any other value hides the
     * patient. Each listed patient then costs up to three more reads, one per shared data type,
     * run one after another.
     */
    suspend fun linkedPatients(professionalId: String): List<ClinicianPatientView> = db.collection("shares")
        .whereEqualTo("professionalId", professionalId)
        .get()
        .await()
        .documents
        .filter { it.getString("relationshipStatus") in setOf(null, "ACTIVE") }
        .mapNotNull { it.toSharingAuthorization() }
        .map { authorization ->
            val patient = LocalUser(
                id = authorization.patientId,
                name = authorization.patientDisplayName.ifBlank { "Paciente" },
                email = "", consentAt = 0L, role = UserRole.PATIENT
            )
            // Only the data the patient chose to share is loaded.
            ClinicianPatientView(
                profile = patient,
                authorization = authorization,
                checkIns = if (authorization.shareTrends) loadSharedMetrics(patient.id) else emptyList(),
                goals = if (authorization.shareGoals) loadGoals(patient.id) else emptyList(),
                sessionSummary = if (authorization.shareSummary) loadSharedSummary(patient.id) else null
            )
        }

    /**
     * Reads at most the 30 newest metrics and fills the text fields with empty strings, since
     * metrics documents hold none.
     */
    private suspend fun loadSharedMetrics(patientId: String): List<CheckIn> = db.collection("users")
        .document(patientId).collection("metrics").orderBy("createdAt", Query.Direction.DESCENDING).limit(30)
        .get().await().documents.mapNotNull { document ->
            CheckIn(
                id = document.id, createdAt = document.getLong("createdAt") ?: 0L,
                mood = document.getLong("mood")?.toInt() ?: return@mapNotNull null,
                anxiety = document.getLong("anxiety")?.toInt() ?: return@mapNotNull null,
                energy = document.getLong("energy")?.toInt() ?: return@mapNotNull null,
                note = "", smallAction = "", reflection = "",
                tension = document.getLong("tension")?.toInt() ?: 0,
                clarity = document.getLong("clarity")?.toInt() ?: 0
            )
        }

    /**
     * A blank or missing summary becomes null, the same as no summary document.
     */
    private suspend fun loadSharedSummary(patientId: String): String? {
        val document = db.collection("sharedSummaries").document(patientId).get().await()
        return if (document.exists()) document.getString("summary")?.takeIf(String::isNotBlank) else null
    }

    /**
     * Cut to 8,000 characters; set replaces any earlier summary for this patient.
     */
    suspend fun publishSessionSummary(patientId: String, summary: String) {
        db.collection("sharedSummaries").document(patientId).set(mapOf(
            "patientId" to patientId,
            "summary" to summary.take(8_000),
            "updatedAt" to System.currentTimeMillis()
        )).await()
    }

    /**
     * The id is not written because it is the document key; fields such as address and birthDate
     * are not part of this initial document.
     */
    private fun LocalUser.toCloudMap(): Map<String, Any?> = mapOf(
        "name" to name, "email" to email, "consentAt" to consentAt,
        "consentVersion" to consentVersion, "role" to role.name, "professionalCode" to professionalCode,
        "professionalStatus" to professionalStatus.name, "crpNumber" to crpNumber,
        "crpRegion" to crpRegion, "phoneNumber" to phoneNumber
    )

    /**
     * Writes no relationshipStatus, which linkedPatients reads as active when absent.
     */
    private fun SharingAuthorization.toCloudMap(): Map<String, Any?> = mapOf(
        "patientId" to patientId, "professionalId" to professionalId, "shareSummary" to shareSummary,
        "shareTrends" to shareTrends, "shareGoals" to shareGoals, "createdAt" to createdAt,
        "patientDisplayName" to patientDisplayName,
        "professionalDisplayName" to professionalDisplayName,
        "professionalCode" to professionalCode
    )

    /**
     * Null when either id is missing; the flags default to false, so a document without them
     * shares nothing.
     */
    private fun DocumentSnapshot.toSharingAuthorization(): SharingAuthorization? {
        val patientId = getString("patientId") ?: return null
        val professionalId = getString("professionalId") ?: return null
        return SharingAuthorization(
            patientId, professionalId, getBoolean("shareSummary") ?: false,
            getBoolean("shareTrends") ?: false, getBoolean("shareGoals") ?: false,
            getLong("createdAt") ?: 0L, getString("patientDisplayName").orEmpty(),
            getString("professionalDisplayName").orEmpty(),
            getString("professionalCode").orEmpty()
        )
    }

    companion object {
        /**
         * Reuses the first existing FirebaseApp or initializes one; emulator builds use fixed
         * local options instead of the packaged configuration. Any exception during setup yields
         * null, so callers must cope with no repository.
         */
        fun createOrNull(context: Context): FirebaseCloudRepository? = runCatching {
            val app = if (BuildConfig.FIREBASE_EMULATOR_ENABLED) {
                FirebaseApp.getApps(context).firstOrNull()
                    ?: FirebaseApp.initializeApp(
                        context,
                        FirebaseOptions.Builder()
                            .setApplicationId("1:1234567890:android:consistencia-local")
                            .setApiKey("local-emulator-key")
                            .setProjectId("demo-consistencia")
                            .build()
                    )
            } else {
                // initializeApp returns null when no configuration can be found, which the elvis
                // below turns into a null repository.
                FirebaseApp.getApps(context).firstOrNull() ?: FirebaseApp.initializeApp(context)
            } ?: return@runCatching null
            // Runs before the Auth and Firestore instances are fetched from this app.
            if (BuildConfig.APP_CHECK_ENABLED) {
                AppCheckProviderInstaller.install(context.applicationContext, app)
            }
            val auth = FirebaseAuth.getInstance(app)
            val firestore = FirebaseFirestore.getInstance(app)
            // Emulator redirection has to happen before the first operation on these instances, so
            // it follows getInstance directly. Persistence is off so emulator data is not kept in
            // the local cache between runs.
            if (BuildConfig.FIREBASE_EMULATOR_ENABLED) {
                auth.useEmulator("10.0.2.2", 9099)
                firestore.useEmulator("10.0.2.2", 8080)
                firestore.firestoreSettings = FirebaseFirestoreSettings.Builder().setPersistenceEnabled(false).build()
            }
            FirebaseCloudRepository(auth, firestore)
        }.getOrNull()
    }
}
