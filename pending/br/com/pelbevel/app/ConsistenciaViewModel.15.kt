package br.com.pelbevel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {
    private var dataRepository: LocalDataRepository? = null
    private val cloudRepository: FirebaseCloudRepository?
    private var cloudSession = false

    fun updateCheckIn(
        original: CheckIn,
        mood: Int,
        anxiety: Int,
        energy: Int,
        tension: Int,
        clarity: Int,
        note: String,
        smallAction: String
    ) {
        // Scores are clamped to 0..10. Note and action are trimmed, then cut to 4000 and 1000
        // characters.
        val updated = original.copy(
            mood = mood.coerceIn(0, 10),
            anxiety = anxiety.coerceIn(0, 10),
            energy = energy.coerceIn(0, 10),
            tension = tension.coerceIn(0, 10),
            clarity = clarity.coerceIn(0, 10),
            note = note.trim().take(4000),
            smallAction = smallAction.trim().take(1000)
        )
        // Matches by id only. If no item matches, the list is unchanged, but the edit is still
        // sent to the cloud.
        checkIns = checkIns.map { item -> if (item.id == original.id) updated else item }
        dataRepository?.saveCheckIns(checkIns)
        checkInSyncStatus = if (cloudSession) "Alteração salva. Sincronizando..." else "Alteração salva neste aparelho."
        // The user is captured before launching, so the coroutine syncs to the account active at
        // call time.
        val user = currentUser
        if (cloudSession && user != null) {
            viewModelScope.launch {
                runCatching { cloudRepository?.saveCheckIn(user.id, updated) }
                    .onSuccess {
                        checkInSyncFailed = false
                        checkInSyncStatus = "Alteração sincronizada com segurança."
                    }
                    .onFailure {
                        checkInSyncFailed = true
                        checkInSyncStatus = "Alteração salva no aparelho, mas ainda não sincronizada."
                    }
            }
        }
    }

    fun deleteCheckIn(item: CheckIn) {
        // Removal is applied and saved locally before the cloud call. Local state leads, and the
        // cloud failure path undoes it.
        checkIns = checkIns.filterNot { it.id == item.id }
        dataRepository?.saveCheckIns(checkIns)
        checkInSyncStatus = if (cloudSession) "Registro removido do aparelho. Sincronizando..." else "Registro removido deste aparelho."
        val user = currentUser
        if (cloudSession && user != null) {
            viewModelScope.launch {
                runCatching { cloudRepository?.deleteCheckIn(user.id, item.id) }
                    .onSuccess {
                        checkInSyncFailed = false
                        checkInSyncStatus = "Registro excluído do aparelho e da nuvem."
                    }
                    .onFailure {
                        // Put the removed record back locally when the cloud deletion fails
                        checkIns = (checkIns + item).distinctBy { saved -> saved.id }.sortedByDescending { saved -> saved.timestamp }
                        dataRepository?.saveCheckIns(checkIns)
                        checkInSyncFailed = false
                        checkInSyncStatus = "Não foi possível excluir na nuvem; o registro foi restaurado no aparelho. Tente novamente com internet."
                    }
            }
        }
    }

    fun addGoal(title: String) {
        if (title.isBlank()) return
        val item = Goal(title = title.trim())
        goals = goals + item
        dataRepository?.saveGoals(goals)
        if (cloudSession) {
            ProductTelemetry.record(getApplication<Application>(), "goal_created")
        }
        val user = currentUser
        if (cloudSession && user != null) {
            // Cloud failures here are swallowed without changing any status.
            viewModelScope.launch { runCatching { cloudRepository?.saveGoal(user.id, item) } }
        }
    }

    fun toggleGoal(id: String) {
        goals = goals.map { if (it.id == id) it.copy(completed = !it.completed) else it }
        dataRepository?.saveGoals(goals)
        val user = currentUser
        // Read after the toggle so the cloud receives the new completed value, not the old one.
        val item = goals.firstOrNull { it.id == id }
        if (cloudSession && user != null && item != null) {
            viewModelScope.launch { runCatching { cloudRepository?.saveGoal(user.id, item) } }
        }
    }
}
