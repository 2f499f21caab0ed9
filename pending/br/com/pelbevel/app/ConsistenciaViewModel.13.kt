package br.com.pelbevel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository = LocalAuthRepository(application)
    private val cloudRepository: FirebaseCloudRepository?
    private var dataRepository: LocalDataRepository? = null
    private val cloudProfessionalProfiles = mutableMapOf<String, LocalUser>()
    private var cloudSession = false
    private var professionalPanelGeneration = 0

    private var agendaRange: Pair<Long, Long>? = null
    private var agendaGeneration = 0

    private var agendaCachedMonths: Map<Long, AgendaMonthSnapshot> = emptyMap()

    /**
     * Returns an error message only for a failed local login. A null result means success on the
     * local path, but on the cloud path it only means the attempt was started; cloud failures are
     * reported through authError.
     */
    fun login(email: String, password: String): String? {
        authError = null
        val cloud = cloudRepository
        if (cloud == null) {
            val (user, error) = authRepository.login(email, password)
            if (user == null) return error ?: "Não foi possível entrar."
            // This keeps logout on the local path.
            cloudSession = false
            currentUser = user
            openLocalUserData(user.id)
            // Only patients go through onboarding.
            onboardingDone = user.role != UserRole.PATIENT || OnboardingStore.isDone(getApplication(), user.id)
            return null
        }
        // isAuthBusy stays true until the coroutine ends, and is cleared after both success and
        // failure.
        isAuthBusy = true
        viewModelScope.launch {
            runCatching { cloud.login(email, password) }.fold(
                onSuccess = { user ->
                    cloudSession = true
                    currentUser = user
                    openLocalCache(user.id)
                    // Demo accounts in clinical test mode skip onboarding.
                    onboardingDone = user.role != UserRole.PATIENT ||
                        (BuildConfig.CLINICAL_TEST_MODE && user.id.startsWith("demo-")) ||
                        OnboardingStore.isDone(getApplication(), user.id)
                    refreshCloudUserData(user)
                    ProductTelemetry.record(getApplication(), "user_login")
                    cloudNotice = "Sessão em nuvem ativa."
                },
                onFailure = { error -> authError = friendlyCloudError(error) }
            )
            isAuthBusy = false
        }
        return null
    }

    fun logout() {
        if (cloudSession) {
            isAuthBusy = true
            viewModelScope.launch {
                // Unregistration and cloud logout both finish before the session state is cleared,
                // so the busy flag covers the whole sequence.
                NotificationGateway.unregisterCurrentDevice(getApplication())
                cloudRepository?.logout()
                clearSessionState()
                isAuthBusy = false
            }
        } else {
            authRepository.logout()
            clearSessionState()
        }
    }

    /** Abre a área administrativa apenas para administradores autenticados. */
    fun enterAdminArea() {
        // `== true` also rejects the case where no user is signed in.
        if (currentUser?.hasPermission(UserRole.ADMIN) == true) isAdminMode = true
    }

    /** Sai da área administrativa sem afetar a sessão comum. */
    fun leaveAdminArea() {
        isAdminMode = false
    }

    private fun clearSessionState() {
        cloudSession = false
        isAdminMode = false
        currentUser = null
        checkIns = emptyList()
        goals = emptyList()
        chatMessages = emptyList()
        isChatProcessing = false
        preparedSessionSummary = null
        isSessionSummaryProcessing = false
        onboardingDone = false
        cloudSharing = null
        cloudLinkedPatients = emptyList()
        // Incrementing the generation lets panel loads started before logout detect that their
        // session has ended.
        professionalPanelGeneration++
        isProfessionalPanelLoading = false
        professionalPanelError = null
        cloudProfessionalProfiles.clear()
        adminApplications = emptyList()
        adminAudit = emptyList()
        adminAiUsage = null
        adminStatus = null
        accountStatus = null
        // Same purpose as the panel generation: agenda loads started under the old session can
        // recognise themselves as stale.
        agendaGeneration++
        agendaRange = null
        agendaSnapshot = null
        agendaCachedMonths = emptyMap()
        isAgendaLoading = false
        agendaLoadError = null
        agendaBusyKeys = emptySet()
        setSessionLogisticsByAppointmentId(emptyMap())
        upcomingAppointments = emptyList()
        telehealthRequests = emptyList()
        professionalAvailability = null
        availableTelehealthSlots = emptyList()
        telehealthStatus = null
        cloudNotice = null
        checkInSyncStatus = null
        checkInSyncFailed = false
        serviceConnectionStatus = null
        isServiceConnectionBusy = false
        // The repository is dropped so the next login opens data for that user.
        dataRepository = null
    }

}
