package br.com.pelbevel.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Application context, because this ViewModel outlives any activity.
     */
    private val authRepository = LocalAuthRepository(application.applicationContext)
    private val sharingRepository = LocalSharingRepository(application.applicationContext)
    /**
     * Null when the cloud backend cannot be created, so every cloud path must handle null.
     */
    private val cloudRepository = FirebaseCloudRepository.createOrNull(application.applicationContext)
    private var dataRepository: LocalDataRepository? = null

    var currentUser by mutableStateOf<LocalUser?>(null)
        private set
    var adminMode by mutableStateOf(false)
        private set

    var checkIns by mutableStateOf<List<CheckIn>>(emptyList())
        private set

    var goals by mutableStateOf<List<Goal>>(emptyList())
        private set

    /**
     * No private setter here or on isChatProcessing, so code outside the class may replace the
     * list and toggle the flag directly.
     */
    var chatMessages by mutableStateOf<List<ChatMessage>>(emptyList())

    var isChatProcessing by mutableStateOf(false)

    var preparedSessionSummary by mutableStateOf<String?>(null)
        private set

    var isSessionSummaryProcessing by mutableStateOf(false)
        private set

    var onboardingDone by mutableStateOf(false)
        private set

    var isAiProcessing by mutableStateOf(false)
        private set

    var sharingRevision by mutableStateOf(0)
        private set

    var authBusy by mutableStateOf(false)
        private set

    var authError by mutableStateOf<String?>(null)
        private set

    var cloudNotice by mutableStateOf<String?>(null)
        private set

    // Status da sincronização do check-in.
    var checkInSyncStatus by mutableStateOf<String?>(null)
        private set
    var checkInSyncFailed by mutableStateOf(false)
        private set

    var cloudSharing by mutableStateOf<SharingAuthorization?>(null)
        private set

    var cloudLinkedPatients by mutableStateOf<List<ClinicianPatientView>>(emptyList())
        private set

    var professionalPanelLoading by mutableStateOf(false)
        private set

    var professionalPanelError by mutableStateOf<String?>(null)
        private set

    var sharingStatus by mutableStateOf<String?>(null)
        private set

    var adminApplications by mutableStateOf<List<ProfessionalApplication>>(emptyList())
        private set

    var adminStatus by mutableStateOf<String?>(null)
        private set

    var adminAudit by mutableStateOf<List<AuditEvent>>(emptyList())
        private set

    var adminAiUsage by mutableStateOf<AiUsageToday?>(null)
        private set

    var accountStatus by mutableStateOf<String?>(null)
        private set

    var upcomingAppointments by mutableStateOf<List<TelehealthAppointment>>(emptyList())
        private set

    var telehealthRequests by mutableStateOf<List<TelehealthRequest>>(emptyList())
        private set

    var professionalAvailability by mutableStateOf<ProfessionalAvailability?>(null)
        private set

    var availableTelehealthSlots by mutableStateOf<List<TelehealthSlot>>(emptyList())
        private set

    var telehealthStatus by mutableStateOf<String?>(null)
        private set

    var consistencyRoomStatus by mutableStateOf<String?>(null)
        private set

    var consistencyRoomStatusBusy by mutableStateOf(false)
        private set

    var agendaNotificationsEnabled by mutableStateOf(
        NotificationGateway.agendaNotificationsEnabled(application.applicationContext),
    )
        private set

    var agendaNotificationStatus by mutableStateOf<String?>(null)
        private set

    var serviceConnectionStatus by mutableStateOf<String?>(null)
        private set

    var serviceConnectionBusy by mutableStateOf(false)
        private set

    var activeConsistencyRoomAppointmentId by mutableStateOf<String?>(null)
        private set

    /**
     * Plain map, not Compose state, so writes here trigger no recomposition.
     */
    private val cloudProfessionalProfiles: MutableMap<String, LocalUser> = mutableMapOf()

    var sessionLogisticsByAppointmentId by mutableStateOf<Map<String, SessionLogistics>>(emptyMap())
        private set

    var lateToleranceMinutes by mutableStateOf(20)
        private set

    var sessionLogisticsStatus by mutableStateOf<String?>(null)
        private set

    private var logisticsRefreshing = false
    private var appointmentsRefreshing = false
    private var requestsRefreshing = false

    private var professionalPanelGeneration = 0
    private var agendaRange: Pair<Long, Long>? = null
    private var agendaGeneration = 0

    private var cloudSession = false

    init {
        // Restaura a sessão na nuvem se houver; senão, abre o usuário local.
        if (cloudRepository?.hasSession() == true) {
            // Set before the launch so the flag is already true while the restore runs. This
            // branch leaves currentUser null.
            cloudSession = true
            viewModelScope.launch { restoreCloudSession() }
        } else {
            // Reached only when there is no cloud session. With no local user, onboardingDone
            // keeps its false default.
            currentUser = authRepository.currentUser()
            currentUser?.let { user ->
                openLocalUserData(user.id)
                onboardingDone = OnboardingStore.isDone(getApplication(), user.id)
            }
        }
    }

    /**
     * Declared after init, so these fields are still unset while init runs. viewModelScope
     * dispatches on Main.immediate, so a block launched in init can start before init returns and
     * must not read them yet.
     */
    var agendaSnapshot by mutableStateOf<AgendaMonthSnapshot?>(null)
        private set

    var agendaLoading by mutableStateOf(false)
        private set

    var agendaLoadError by mutableStateOf<String?>(null)
        private set

    /**
     * Changes must assign a new set. Under the default structural policy, assigning an equal set
     * triggers no recomposition.
     */
    var agendaBusyKeys by mutableStateOf<Set<String>>(emptySet())
        private set

    /**
     * Not Compose state either, so replacing this map alone does not update the UI.
     */
    private var agendaCachedMonths: Map<Long, AgendaMonthSnapshot> = emptyMap()

}
