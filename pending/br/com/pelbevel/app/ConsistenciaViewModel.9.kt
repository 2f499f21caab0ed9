package br.com.pelbevel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import kotlinx.coroutines.launch

// Covers the telehealth note update, account registration, and the password reset request and
// code check flows. The members used here but declared elsewhere in the class are:
//   private fun setCurrentUser(user: LocalUser)
//   private fun setOnboardingDone(done: Boolean)
//   private fun setAuthBusy(busy: Boolean)
//   private fun setAuthError(message: String?)
//   private fun setCloudNotice(message: String?)
//   private fun setTelehealthStatus(status: String?)
//   fun refreshTelehealthAppointments()
//   private fun passwordResetFriendlyError(error: Throwable): String
//   private suspend fun refreshCloudUserData(profile: LocalUser)
//   private fun openLocalUserData(userId: String)
//   private fun openLocalCache(userId: String)
//   private fun friendlyCloudError(error: Throwable): String
class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var authRepository: LocalAuthRepository
    private var cloudRepository: FirebaseCloudRepository? = null
    private var cloudSession = false

    fun updatePrivateSessionNote(appointmentId: String, note: String) {
        setTelehealthStatus("Salvando observação privada...")
        viewModelScope.launch {
            val saved = BackendTelehealthGateway.updatePrivateNote(getApplication(), appointmentId, note)
            setTelehealthStatus(if (saved) "Observação privada atualizada." else "Não foi possível atualizar a observação.")
            if (saved) {
                // The appointment list is reloaded only after a successful save.
                refreshTelehealthAppointments()
            }
        }
    }

    /**
     * Returns an error message only on the local path. The cloud path returns null at once and
     * reports its outcome later through setAuthError and the current-user state.
     */
    fun register(
        name: String,
        email: String,
        password: String,
        role: UserRole,
        crpNumber: String = "",
        phoneNumber: String = "",
    ): String? {
        setAuthError(null)
        val repo = cloudRepository
        if (repo == null) {
            val result = authRepository.register(name, email, password, role)
            // A null account means registration failed. The repository's message is used if
            // present, otherwise a fallback.
            if (result.first == null) return result.second ?: "Não foi possível criar a conta."
            cloudSession = false
            val account = result.first!!
            setCurrentUser(account)
            openLocalUserData(account.id)
            // Onboarding is tracked only for patients. Every other role counts as done.
            setOnboardingDone(if (account.role == UserRole.PATIENT) OnboardingStore.isDone(getApplication(), account.id) else true)
            return null
        }
        setAuthBusy(true)
        viewModelScope.launch {
            runCatching { repo.register(name, email, password, role, crpNumber, phoneNumber) }
                .onSuccess { account ->
                    cloudSession = true
                    setCurrentUser(account)
                    openLocalCache(account.id)
                    setOnboardingDone(if (account.role == UserRole.PATIENT) OnboardingStore.isDone(getApplication(), account.id) else true)
                    refreshCloudUserData(account)
                    setCloudNotice("Conta conectada à nuvem. Registros podem ser acessados em outros aparelhos após login.")
                }
                .onFailure {
                    setAuthError(friendlyCloudError(it))
                }
            // Runs after either outcome, because runCatching keeps the failure from leaving the
            // coroutine.
            setAuthBusy(false)
        }
        return null
    }

    fun requestPasswordReset(email: String, onGenericSuccess: () -> Unit) {
        setAuthError(null)
        setCloudNotice(null)
        val repo = cloudRepository ?: run {
            setAuthError("Não foi possível enviar a solicitação agora. Tente novamente em instantes.")
            return
        }
        // The trimmed address is both validated and sent.
        val cleanEmail = email.trim()
        if (!isValidAccountEmail(cleanEmail)) {
            setAuthError("Informe um e-mail válido.")
            return
        }
        setAuthBusy(true)
        viewModelScope.launch {
            // Unknown-account and rate-limit failures also end in onGenericSuccess, so the caller
            // sees the same result whether or not the e-mail has an account. Other failures set an
            // error instead.
            runCatching { repo.sendPasswordReset(cleanEmail) }
                .onSuccess { onGenericSuccess() }
                .onFailure { throwable ->
                    when (throwable) {
                        is FirebaseAuthInvalidUserException,
                        is FirebaseTooManyRequestsException -> onGenericSuccess()
                        else -> setAuthError(passwordResetFriendlyError(throwable))
                    }
                }
            setAuthBusy(false)
        }
    }

    fun verifyPasswordResetCode(code: String, onResult: (Boolean) -> Unit) {
        setAuthError(null)
        val repo = cloudRepository
        // A blank code or missing cloud repository fails synchronously with no network call.
        if (repo == null || code.isBlank()) {
            setAuthError("Este link é inválido ou expirou. Solicite um novo link.")
            onResult(false)
            return
        }
        setAuthBusy(true)
        viewModelScope.launch {
            // Any thrown failure counts as an invalid or expired code. The error is set before
            // busy is cleared and onResult runs.
            val verified = runCatching { repo.verifyPasswordResetCode(code) }.isSuccess
            if (!verified) {
                setAuthError("Este link é inválido ou expirou. Solicite um novo link.")
            }
            setAuthBusy(false)
            onResult(verified)
        }
    }

}
