package br.com.pelbevel.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Part of the ConsistenciaViewModel class: profile update, JSON data export and
// account deletion. Declared elsewhere in the class and used here:
//   var currentUser: LocalUser? (private set)
//   var checkIns: List<CheckIn> (private set)
//   var goals: List<Goal> (private set)
//   var accountStatus: String? (private set)
//   fun logout()
//   fun currentSharing(): SharingAuthorization?
//   private fun friendlyCloudError(error: Throwable): String
class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepository = LocalAuthRepository(application)
    private val sharingRepository = LocalSharingRepository(application)
    private val cloudRepository: FirebaseCloudRepository?
    private var cloudSession = false

    fun updatePatientProfile(name: String, address: String, birthDate: String, onResult: (Boolean) -> Unit) {
        val user = currentUser ?: run {
            accountStatus = "Não foi possível identificar a conta atual."
            onResult(false); return
        }
        val cleanName = name.trim()
        val cleanAddress = address.trim()
        val birthInput = birthDate.trim()
        val cleanBirth = normalizeBirthDateForStorage(birthInput)
        // The trimmed length is checked, so a name made only of spaces fails here.
        if (cleanName.length < 2) {
            accountStatus = "Informe seu nome completo."
            onResult(false); return
        }
        // An empty address is allowed. The 240 limit counts UTF-16 chars after trimming.
        if (cleanAddress.length > 240) {
            accountStatus = "O endereço deve ter no máximo 240 caracteres."
            onResult(false); return
        }
        // A blank date is accepted and stored as an empty string through orEmpty(). Only text that
        // is present but cannot be normalized is rejected.
        if (birthInput.isNotBlank() && cleanBirth == null) {
            accountStatus = "Informe uma data de nascimento válida no formato DD/MM/AAAA."
            onResult(false); return
        }
        val birthValue = cleanBirth.orEmpty()
        accountStatus = "Salvando informações..."
        // A local account saves synchronously, and onResult runs before this method returns. In
        // cloud mode it runs later on viewModelScope.
        if (!cloudSession) {
            authRepository.updatePatientProfile(user.id, cleanName, cleanAddress, birthValue)
            currentUser = user.copy(name = cleanName, address = cleanAddress, birthDate = birthValue)
            accountStatus = "Informações do perfil atualizadas e salvas."
            onResult(true)
            return
        }
        viewModelScope.launch {
            runCatching {
                // A cloud session without a repository becomes a failure through runCatching
                // instead of a crash.
                val cloud = cloudRepository ?: error("Conexão em nuvem indisponível.")
                cloud.updatePatientProfile(user.id, cleanName, cleanAddress, birthValue)
                // Prefer the profile as stored in the cloud; fall back to the locally edited copy
                val refreshed = cloud.forceRefreshCurrentProfile()
                refreshed ?: user.copy(name = cleanName, address = cleanAddress, birthDate = birthValue)
            }.onSuccess { updated ->
                currentUser = updated
                accountStatus = "Informações do perfil atualizadas e salvas."
                onResult(true)
            }.onFailure { error ->
                accountStatus = "Não foi possível salvar: ${friendlyCloudError(error)}"
                onResult(false)
            }
        }
    }

    fun exportDataJson(): String {
        // Without a signed-in user the export is an empty JSON object.
        val user = currentUser ?: return "{}"
        val root = JSONObject()
        root.put("exportedAt", System.currentTimeMillis())
        root.put("app", "Consistência")
        root.put("consentVersion", user.consentVersion)
        root.put("profile", JSONObject().apply {
            put("id", user.id)
            put("name", user.name)
            put("email", user.email)
            put("role", user.role.name)
            put("consentAt", user.consentAt)
        })
        val checks = JSONArray()
        checkIns.forEach { entry ->
            checks.put(JSONObject().apply {
                put("id", entry.id)
                put("createdAt", entry.createdAt)
                put("mood", entry.mood)
                put("anxiety", entry.anxiety)
                put("energy", entry.energy)
                put("tension", entry.tension)
                put("clarity", entry.clarity)
                put("note", entry.note)
                put("smallAction", entry.smallAction)
                put("reflection", entry.reflection)
            })
        }
        root.put("checkIns", checks)
        val goalItems = JSONArray()
        goals.forEach { goal ->
            goalItems.put(JSONObject().apply {
                put("id", goal.id)
                put("title", goal.title)
                put("completed", goal.completed)
            })
        }
        root.put("goals", goalItems)
        // The "sharing" key appears only while a sharing authorization exists.
        currentSharing()?.let { share ->
            root.put("sharing", JSONObject().apply {
                put("professionalId", share.professionalId)
                put("shareSummary", share.shareSummary)
                put("shareTrends", share.shareTrends)
                put("shareGoals", share.shareGoals)
            })
        }
        // The output is indented by 2 spaces so it stays readable.
        return root.toString(2)
    }

    fun deleteMyAccount() {
        val user = currentUser ?: return
        accountStatus = "Excluindo conta e dados..."
        if (!cloudSession) {
            sharingRepository.revokePatient(user.id)
            authRepository.deleteUser(user.id)
            getApplication<Application>().getSharedPreferences("consistencia_user_${user.id}", Context.MODE_PRIVATE).edit().clear().apply()
            logout()
            return
        }
        viewModelScope.launch {
            // A null result means the backend deleted the account. Any other value is shown as the
            // error, and local session state stays untouched.
            val result = BackendAccountGateway.deleteAccount(getApplication<Application>())
            if (result == null) {
                // This name must match the per-user preferences file, so the deleted account
                // leaves no stored data on the device.
                getApplication<Application>().getSharedPreferences("consistencia_user_${user.id}", Context.MODE_PRIVATE).edit().clear().apply()
                cloudRepository?.logout()
                cloudSession = false
                currentUser = null
                checkIns = emptyList()
                goals = emptyList()
                // A successful cloud deletion clears the status message instead of leaving the
                // "Excluindo" text.
                accountStatus = null
            } else {
                accountStatus = result
            }
        }
    }
}
