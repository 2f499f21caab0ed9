package br.com.pelbevel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// This file shows one excerpt of the ConsistenciaViewModel class. The part covers the
// cloud actions that end patient links, reload the professional panel, share session
// summaries and refresh account access. The members it relies on are declared elsewhere:
//   var currentUser: LocalUser? (public get, private set)
//   var sharingRevision: Int (public get, private set)
//   var authBusy: Boolean (private set)
//   var cloudNotice: String (private set)
//   val cloudSharing: SharingAuthorization? (public get)
//   var cloudLinkedPatients: List<ClinicianPatientView> (public get, private set)
//   var professionalPanelLoading: Boolean (private set)
//   var professionalPanelError: String? (private set)
//   var telehealthStatus: String (private set)
//   fun linkedPatients(): List<ClinicianPatientView>
//   suspend fun refreshCloudUserData(profile: LocalUser)
//   fun friendlyCloudError(error: Throwable): String
class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {
    private val cloudRepository: FirebaseCloudRepository? =
        if (FirebaseBootstrap.isConfigured(application)) FirebaseCloudRepository() else null

    private var cloudSession = false

    // Bumped on every panel load or change so that stale results are dropped.
    private var professionalPanelGeneration = 0

    private suspend fun loadProfessionalPanel(user: LocalUser) {
        if (!cloudSession || currentUser?.id != user.id || user.professionalStatus != ProfessionalStatus.APPROVED) return
        // Capture the generation first. Any later load or link removal bumps the counter, so this
        // result will then be dropped.
        val generation = ++professionalPanelGeneration
        professionalPanelLoading = true
        professionalPanelError = null
        val result = runCatching {
            // With no repository, this throws inside runCatching and so takes the failure path.
            val repository = requireNotNull(cloudRepository)
            repository.linkedPatients(user.id)
        }
        // The fetch suspends. The session may have ended, the user may have changed or a newer
        // load may have begun, so results are checked before any state is written. A newer load
        // owns the loading flag.
        if (generation != professionalPanelGeneration || !cloudSession || currentUser?.id != user.id) return
        professionalPanelLoading = false
        // Approval can be withdrawn while the fetch runs. In that case the list is cleared, even
        // if the fetch succeeded.
        if (currentUser?.professionalStatus != ProfessionalStatus.APPROVED) {
            cloudLinkedPatients = emptyList()
            sharingRevision++
            return
        }
        result.onSuccess {
            cloudLinkedPatients = it
            sharingRevision++
        }
        result.onFailure {
            professionalPanelError = "Não foi possível atualizar os pacientes. Toque em Atualizar dados para tentar novamente."
            cloudNotice = "Não foi possível atualizar o painel agora."
        }
    }

    fun endPatientRelationship(patientId: String) {
        if (currentUser?.role != UserRole.PSYCHOLOGIST || !cloudSession) return
        // Keep the id so that the result is applied only if the same professional is still signed
        // in.
        val professionalId = currentUser?.id ?: return
        viewModelScope.launch {
            val result = PatientInviteGateway.endPatientLink(getApplication<Application>(), patientId)
            if (result.isSuccess && cloudSession && currentUser?.id == professionalId) {
                // Bumping the generation makes any load already in flight discard its result.
                // Otherwise it could restore the removed patient.
                professionalPanelGeneration++
                professionalPanelLoading = false
                professionalPanelError = null
                cloudLinkedPatients = cloudLinkedPatients.filterNot { it.profile.id == patientId }
                sharingRevision++
            }
            result.onFailure { telehealthStatus = friendlyCloudError(it) }
        }
    }

    fun refreshProfessionalPanel() {
        val user = currentUser ?: return
        if (cloudSession && user.role == UserRole.PSYCHOLOGIST && user.professionalStatus == ProfessionalStatus.APPROVED) {
            viewModelScope.launch { loadProfessionalPanel(user) }
        }
    }

    fun publishSessionSummary(summary: String) {
        val user = currentUser ?: return
        if (cloudSession && user.role == UserRole.PATIENT && cloudSharing?.shareSummary == true) {
            viewModelScope.launch {
                runCatching { cloudRepository?.publishSessionSummary(user.id, summary) }
                    .onSuccess { cloudNotice = "Resumo disponibilizado ao profissional autorizado." }
                    .onFailure { cloudNotice = "Não foi possível compartilhar o resumo agora." }
            }
        }
    }

    fun refreshAccountAccess() {
        if (!cloudSession) return
        authBusy = true
        viewModelScope.launch {
            val result = runCatching { cloudRepository?.forceRefreshCurrentProfile() }
            result.onSuccess { profile ->
                if (profile != null) {
                    currentUser = profile
                    refreshCloudUserData(profile)
                    cloudNotice = if (profile.professionalStatus == ProfessionalStatus.APPROVED) {
                        "Aprovação confirmada. O perfil profissional foi liberado."
                    } else "Status atualizado."
                }
            }.onFailure { cloudNotice = "Não foi possível atualizar o status agora." }
            // Cleared after both the success and failure handlers have run.
            authBusy = false
        }
    }

}
