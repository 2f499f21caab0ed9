package br.com.pelbevel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepository = LocalAuthRepository(application)
    private val sharingRepository = LocalSharingRepository(application)
    private val cloudRepository: FirebaseCloudRepository? = FirebaseCloudRepository()
    private val cloudProfessionalProfiles = mutableMapOf<String, LocalUser>()
    private var cloudSession = false

    fun completeOnboarding(selectedGoals: List<String>, personalGoal: String) {
        val user = currentUser ?: return
        // distinct() removes only exact repeats, so the case-insensitive check against goals also
        // skips "Sono" when "sono" exists.
        selectedGoals.distinct().filter { it.isNotBlank() }.forEach { title ->
            if (goals.none { goal -> goal.title.equals(title, ignoreCase = true) }) {
                addGoal(title)
            }
        }
        val customGoal = personalGoal.trim()
        if (customGoal.isNotBlank() && goals.none { goal -> goal.title.equals(customGoal, ignoreCase = true) }) {
            addGoal(customGoal)
        }
        // Marked done even when no goal was added.
        OnboardingStore.markDone(getApplication(), user.id)
        onboardingDone = true
    }

    fun skipOnboarding() {
        val user = currentUser ?: return
        OnboardingStore.markDone(getApplication(), user.id)
        onboardingDone = true
    }

    fun sendChatMessage(text: String) {
        val clean = text.trim()
        if (clean.isBlank() || isChatProcessing) return
        chatMessages = chatMessages + ChatMessage(text = clean, fromUser = true)
        // Set before launching so that a second send is rejected until this reply arrives.
        isChatProcessing = true
        viewModelScope.launch {
            val app = getApplication<Application>()
            // The history already includes the message just appended, and at most the last 12
            // messages are sent.
            val history = chatMessages.takeLast(12)
            val remote = BackendAiGateway.requestChat(app, history, goals, checkIns)
            // A remote reply is always passed through the policy. A null reply falls back to a
            // local answer built from the trimmed text.
            val reply = remote?.let { ChatAssistantPolicy.enforce(it, goals, checkIns) }
                ?: LocalChatFallback.reply(clean, goals, checkIns)
            chatMessages = chatMessages + ChatMessage(text = reply, fromUser = false)
            isChatProcessing = false
        }
    }

    fun clearChat() {
        chatMessages = emptyList()
    }

    fun prepareSessionSummary() {
        if (checkIns.isEmpty() || isSessionSummaryProcessing) return
        val fallback = SessionSummaryEngine.create(checkIns)
        // The local summary is published at once. The remote result replaces it only when it is
        // non-blank, so a failed request keeps this one.
        preparedSessionSummary = fallback
        if ("https://api.example".isBlank()) return
        isSessionSummaryProcessing = true
        viewModelScope.launch {
            val app = getApplication<Application>()
            // Only the first word of the name is sent ("Ana Souza" becomes "Ana"). A missing or
            // blank name becomes "Paciente".
            val patientName = currentUser?.name?.substringBefore(' ')?.takeIf { it.isNotBlank() } ?: "Paciente"
            val recentCheckIns = checkIns.take(14)
            val recentGoals = goals.take(20)
            val remote = BackendAiGateway.requestSessionSummary(app, patientName, recentCheckIns, recentGoals)
            if (!remote.isNullOrBlank()) preparedSessionSummary = remote
            isSessionSummaryProcessing = false
        }
    }

    fun savePreparedSessionSummary(summary: String) {
        // Stored trimmed and capped at 6000 characters.
        preparedSessionSummary = summary.trim().take(6000)
    }

    fun currentSharing(): SharingAuthorization? {
        val user = currentUser ?: return null
        if (user.role != UserRole.PATIENT) return null
        return if (cloudSession) cloudSharing else sharingRepository.forPatient(user.id)
    }

    fun professionalProfile(id: String): LocalUser? = if (cloudSession) cloudProfessionalProfiles[id] else authRepository.allProfiles().firstOrNull { it.id == id }

    fun linkProfessional(code: String, shareSummary: Boolean, shareTrends: Boolean, shareGoals: Boolean): String? {
        val user = currentUser ?: return "Entre na conta do paciente."
        if (user.role != UserRole.PATIENT) return "Somente pacientes podem autorizar compartilhamento."
        if (code.isBlank()) return "Digite o código do psicólogo."
        if (!shareSummary && !shareTrends && !shareGoals) return "Escolha ao menos um tipo de informação para compartilhar."
        // The local path finishes synchronously and returns null on success. The cloud path
        // returns at once, and its outcome arrives later in sharingStatus.
        if (!cloudSession) {
            val professional = authRepository.findProfessionalByCode(code) ?: return "Código profissional não encontrado."
            sharingRepository.save(SharingAuthorization(user.id, professional.id, shareSummary, shareTrends, shareGoals, patientName = user.name, professionalName = professional.name, professionalCode = professional.professionalCode.orEmpty()))
            sharingRevision += 1
            return null
        }
        sharingStatus = "Validando código profissional..."
        viewModelScope.launch {
            runCatching {
                // A null cloudRepository becomes a failure, which is reported through
                // friendlyCloudError.
                cloudRepository?.linkProfessional(user.id, user.name, code, shareSummary, shareTrends, shareGoals)
                    ?: error("Nuvem indisponível.")
            }.onSuccess { (authorization, professional) ->
                cloudSharing = authorization
                // Cached so that professionalProfile can resolve this id during a cloud session.
                cloudProfessionalProfiles[professional.id] = professional
                sharingStatus = "Profissional autorizado com sucesso."
                sharingRevision += 1
            }.onFailure { sharingStatus = friendlyCloudError(it) }
        }
        return "Solicitação enviada."
    }

    fun revokeProfessional() {
        val user = currentUser ?: return
        if (!cloudSession) { sharingRepository.revokePatient(user.id); sharingRevision += 1; return }
        sharingStatus = "Encerrando vínculo..."
        viewModelScope.launch {
            PatientInviteGateway.endPatientLink(getApplication())
                .onSuccess { cloudSharing = null; sharingStatus = "Vínculo encerrado. Seus registros pessoais permanecem na sua conta."; sharingRevision += 1 }
                .onFailure { sharingStatus = friendlyCloudError(it) }
        }
    }

    /** Recarrega os dados do paciente na nuvem apos um convite. */
    fun refreshAfterPatientInvite() {
        val user = currentUser ?: return
        if (!cloudSession || user.role != UserRole.PATIENT) return
        viewModelScope.launch { refreshCloudUserData(user) }
    }

    fun linkedPatients(): List<ClinicianPatientView> {
        val user = currentUser ?: return emptyList()
        // Only approved psychologists see patients.
        if (user.role != UserRole.PSYCHOLOGIST || user.professionalStatus != ProfessionalStatus.APPROVED) return emptyList()
        if (cloudSession) return cloudLinkedPatients
        val profiles = authRepository.allProfiles().associateBy { it.id }
        return sharingRepository.forProfessional(user.id).mapNotNull { auth ->
            val patient = profiles[auth.patientId] ?: return@mapNotNull null
            val data = LocalDataRepository(getApplication(), patient.id)
            ClinicianPatientView(patient, auth, data.loadCheckIns(), data.loadGoals())
        }
    }

}
