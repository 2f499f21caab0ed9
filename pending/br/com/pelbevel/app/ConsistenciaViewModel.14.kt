package br.com.pelbevel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {
    private var dataRepository: LocalDataRepository? = LocalDataRepository(application)
    private val cloudRepository = if (isFirebaseConfigured) FirebaseCloudRepository() else null
    private var cloudSession: Boolean = false

    fun addCheckIn(
        mood: Int,
        anxiety: Int,
        energy: Int,
        tension: Int,
        clarity: Int,
        note: String,
        smallAction: String,
    ): CheckIn {
        // Only tension and clarity are clamped to 0..10 (12 becomes 10); mood, anxiety and energy
        // are stored as given.
        val item = CheckIn(
            mood = mood,
            anxiety = anxiety,
            energy = energy,
            note = note.trim(),
            smallAction = smallAction.trim(),
            reflection = "",
            tension = tension.coerceIn(0, 10),
            clarity = clarity.coerceIn(0, 10),
        )
        // Newest first, so take(30) in the retry sends the 30 most recent.
        checkIns = listOf(item) + checkIns
        dataRepository?.saveCheckIns(checkIns)
        if (cloudSession) {
            ProductTelemetry.record(getApplication<Application>(), "check_in_created")
        }
        checkInSyncFailed = false
        checkInSyncStatus = if (cloudSession) "Salvo no aparelho. Sincronizando..." else "Salvo neste aparelho."
        // Captured now, so the coroutines below sync under the user who created the check-in.
        val user = currentUser
        if (cloudSession && user != null) {
            viewModelScope.launch {
                runCatching {
                    cloudRepository?.saveCheckIn(user.id, item)
                }.onSuccess {
                    checkInSyncStatus = "Salvo e sincronizado com segurança."
                }.onFailure {
                    checkInSyncFailed = true
                    checkInSyncStatus = "Salvo no aparelho, mas ainda não sincronizado."
                    cloudNotice = "Registro salvo no aparelho, mas a sincronização falhou. Tente novamente com internet."
                }
            }
        }
        // The reflection is requested only when a backend URL is configured
        if ("https://backend.example".isNotBlank()) {
            viewModelScope.launch {
                isAiProcessing = true
                val remoteReflection = BackendAiGateway.requestReflection(
                    getApplication<Application>(),
                    item,
                    checkIns.filter { it.id != item.id },
                )
                // A null or blank reflection leaves the stored check-in unchanged.
                if (remoteReflection.isNullOrBlank()) {
                    isAiProcessing = false
                    return@launch
                }
                val updated = item.copy(reflection = remoteReflection)
                // Matches by id against the current list, so check-ins added while waiting are
                // kept.
                checkIns = checkIns.map { if (it.id == item.id) updated else it }
                dataRepository?.saveCheckIns(checkIns)
                if (!cloudSession || user == null) {
                    isAiProcessing = false
                    return@launch
                }
                // A failure here only changes the status; the reflection stays saved on the
                // device.
                runCatching {
                    cloudRepository?.saveCheckIn(user.id, updated)
                }.onFailure {
                    checkInSyncFailed = true
                    checkInSyncStatus = "Salvo no aparelho, mas a reflexão ainda não foi sincronizada."
                }
                isAiProcessing = false
            }
        }
        return item
    }

    fun retryRecentCheckInSync() {
        val user = currentUser ?: return
        if (!cloudSession) return
        val repository = cloudRepository ?: return
        checkInSyncFailed = false
        checkInSyncStatus = "Tentando sincronizar novamente..."
        viewModelScope.launch {
            // Re-sends the 30 most recent check-ins
            val result = runCatching {
                // The first failing save stops the loop; check-ins already sent stay sent, and the
                // whole retry counts as failed.
                checkIns.take(30).forEach { repository.saveCheckIn(user.id, it) }
            }
            if (result.isSuccess) {
                checkInSyncStatus = "Registros recentes sincronizados com segurança."
                cloudNotice = null
            } else {
                checkInSyncFailed = true
                checkInSyncStatus = "Não foi possível sincronizar. Verifique a internet e tente novamente."
            }
        }
    }

}
