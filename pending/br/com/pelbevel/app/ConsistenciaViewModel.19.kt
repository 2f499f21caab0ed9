package br.com.pelbevel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel

// Excerpt: this file shows part of the class ConsistenciaViewModel. This part refreshes the
// signed-in user's cloud data according to the user's role. The other members of the class are
// declared elsewhere. Members used here and declared elsewhere:
//   var checkIns: List<CheckIn> (private set)
//   var goals: List<Goal> (private set)
//   var sharingRevision: Int (private set)
//   var cloudSharing: SharingAuthorization? (private set)
//   var cloudLinkedPatients: List<ClinicianPatientView> (private set)
//   var adminApplications: List<ProfessionalApplication> (private set)
//   var adminAudit: List<AuditEvent> (private set)
//   var adminAiUsage: AiUsageToday (private set)
//   fun currentSharing(): SharingAuthorization?
//   private suspend fun loadProfessionalPanel(user: LocalUser)
class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {
    private var dataRepository: LocalDataRepository? = LocalDataRepository(application)
    /**
     * If construction throws, this stays null and every cloud call below falls back to an empty
     * list or null.
     */
    private val cloudRepository: FirebaseCloudRepository? =
        runCatching { FirebaseCloudRepository() }.getOrNull()

    private val cloudProfessionalProfiles = mutableMapOf<String, LocalUser>()

    private suspend fun refreshCloudUserData(profile: LocalUser) {
        if (profile.role == UserRole.PATIENT) {
            // A thrown error or a missing repository both yield an empty list here.
            val remoteCheckIns = runCatching { cloudRepository?.loadCheckIns(profile.id).orEmpty() }.getOrDefault(emptyList())
            val remoteGoals = runCatching { cloudRepository?.loadGoals(profile.id).orEmpty() }.getOrDefault(emptyList())
            checkIns = remoteCheckIns
            goals = remoteGoals
            // Local storage is overwritten with exactly what the cloud returned, including an
            // empty list.
            dataRepository?.saveCheckIns(checkIns)
            dataRepository?.saveGoals(goals)
            // A failed lookup leaves sharing null, so no professional profile is cached.
            cloudSharing = runCatching { cloudRepository?.currentSharing(profile.id) }.getOrNull()
            val professionalId = cloudSharing?.professionalId
            if (professionalId != null && !professionalId.isNullOrBlank()) {
                // Cache a minimal profile of the linked psychologist so it can be shown offline.
                cloudProfessionalProfiles[professionalId] = LocalUser(
                    id = professionalId,
                    name = cloudSharing?.professionalDisplayName.takeUnless { it.isNullOrBlank() } ?: "Psicólogo(a)",
                    passwordHash = "",
                    createdAt = 0L,
                    role = UserRole.PSYCHOLOGIST,
                    professionalCode = cloudSharing?.professionalCode.takeUnless { it.isNullOrBlank() },
                    professionalStatus = ProfessionalStatus.APPROVED,
                )
            }
        } else if (profile.role == UserRole.PSYCHOLOGIST && profile.professionalStatus == ProfessionalStatus.APPROVED) {
            loadProfessionalPanel(profile)
        } else if (profile.role == UserRole.ADMIN) {
            adminApplications = runCatching { cloudRepository?.loadProfessionalApplications().orEmpty() }.getOrDefault(emptyList())
            adminAudit = runCatching { cloudRepository?.loadAdminAudit().orEmpty() }.getOrDefault(emptyList())
            adminAiUsage = BackendAdminGateway.loadAiUsage(getApplication<Application>())
        } else {
            // Unapproved psychologists and any other role end up with no linked patients.
            cloudLinkedPatients = emptyList()
        }
        // Runs for every role, after the role-specific loads.
        NotificationGateway.registerCurrentDevice(getApplication<Application>())
        // Bumped once, after every field for the role is assigned, so watchers see a change even
        // when the data is unchanged.
        sharingRevision += 1
    }
}
