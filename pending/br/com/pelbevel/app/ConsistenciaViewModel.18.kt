package br.com.pelbevel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Null unless remote care mode is on. Every use goes through ?., so without it the loads give
     * empty lists and the profile restore sees null.
     */
    private val cloudRepository = if (BuildConfig.REMOTE_CARE_MODE) {
        FirebaseCloudRepository()
    } else {
        null
    }
    private var cloudSession = false

    fun refreshAdminApplications() {
        val user = currentUser ?: return
        // Without a cloud session or admin permission this does nothing and sets no status.
        if (!cloudSession || !user.hasPermission(UserRole.ADMIN)) return
        viewModelScope.launch {
            setAdminStatus("Atualizando solicitações...")
            runCatching { cloudRepository?.loadProfessionalApplications().orEmpty() }
                .onSuccess {
                    setAdminApplications(it)
                    // A failed audit load falls back to an empty list instead of failing the refresh.
                    setAdminAudit(runCatching { cloudRepository?.loadAdminAudit().orEmpty() }.getOrElse { emptyList() })
                    setAdminAiUsage(BackendAdminGateway.loadAiUsage(getApplication()))
                    setAdminStatus(null)
                }
                .onFailure { setAdminStatus(friendlyCloudError(it)) }
        }
    }

    fun approveProfessional(uid: String, note: String = "") {
        val user = currentUser ?: return
        if (!cloudSession || !user.hasPermission(UserRole.ADMIN)) return
        viewModelScope.launch {
            setAdminStatus("Aprovando profissional...")
            val error = BackendAdminGateway.reviewProfessional(getApplication(), uid, true, note)
            setAdminStatus(
                error
                    ?: "Profissional aprovado. A pessoa precisará atualizar a sessão para receber as novas permissões.",
            )
            // Runs whether or not the review returned an error, and its own status updates replace
            // the message set above.
            refreshAdminApplications()
        }
    }

    fun rejectProfessional(uid: String, note: String = "") {
        val user = currentUser ?: return
        if (!cloudSession || !user.hasPermission(UserRole.ADMIN)) return
        viewModelScope.launch {
            setAdminStatus("Registrando decisão...")
            val error = BackendAdminGateway.reviewProfessional(getApplication(), uid, false, note)
            setAdminStatus(error ?: "Solicitação não aprovada.")
            refreshAdminApplications()
        }
    }

    private suspend fun restoreCloudSession() {
        setAuthBusy(true)
        runCatching { cloudRepository?.loadCurrentProfile() }
            .onSuccess { profile ->
                if (profile == null) {
                    cloudRepository?.logout()
                    cloudSession = false
                    return@onSuccess
                }
                setCurrentUser(profile)
                openLocalCache(profile.id)
                // Only patients need onboarding. Demo ids in clinical test mode skip it, as do ids
                // already marked done.
                val onboardingRequired = profile.role == UserRole.PATIENT && !(
                    BuildConfig.CLINICAL_TEST_MODE &&
                        profile.id.startsWith("demo-")
                    ) && !OnboardingStore.isDone(getApplication(), profile.id)
                setOnboardingDone(!onboardingRequired)
                refreshCloudUserData(profile)
            }
            .onFailure {
                cloudRepository?.logout()
                cloudSession = false
                setAuthError("Não foi possível restaurar a sessão em nuvem.")
            }
        setAuthBusy(false)
    }
}
