package br.com.pelbevel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import kotlinx.coroutines.launch

class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepository = LocalAuthRepository(application)
    /**
     * Nullable: every cloud path checks it, and password reset reports a connection error when it
     * is null.
     */
    private val cloudRepository = FirebaseCloudRepository.tryCreate(application)
    /**
     * Selects the path for consent and phone updates: local repository when false, cloud
     * repository when true.
     */
    private var cloudSession = false
    fun confirmPasswordReset(code: String, newPassword: String, onResult: (Boolean) -> Unit) {
        setAuthError(null)
        // Checked before any network call, so a short password never reaches the repository.
        if (newPassword.length < 8) { setAuthError("Use uma senha com pelo menos 8 caracteres."); onResult(false); return }
        val repository = cloudRepository ?: run { setAuthError("Não foi possível conectar. Verifique sua conexão e tente novamente."); onResult(false); return }
        setAuthBusy(true)
        viewModelScope.launch {
            // Only network and weak-password failures get their own message; every other failure
            // is shown as an invalid or expired link.
            runCatching { repository.confirmPasswordReset(code, newPassword); Unit }.onSuccess { onResult(true) }.onFailure { setAuthError(when(it){is FirebaseNetworkException->"Não foi possível conectar. Verifique sua conexão e tente novamente."; is FirebaseAuthWeakPasswordException->"A nova senha não atende aos requisitos mínimos de segurança."; else->"Este link é inválido ou expirou. Solicite um novo link."}); onResult(false) }
            // Runs after either outcome, so busy is cleared on failure as well.
            setAuthBusy(false)
        }
    }
    private fun passwordResetFriendlyError(error: Throwable): String = if (error is FirebaseNetworkException) "Não foi possível conectar. Verifique sua conexão e tente novamente." else "Não foi possível enviar a solicitação agora. Tente novamente em instantes."
    fun acceptUpdatedConsent(acceptedTerms: Boolean, dataProcessingAuthorized: Boolean) {
        val user = getCurrentUser() ?: return
        if (!acceptedTerms || !dataProcessingAuthorized) { setAuthError("Confirme os dois consentimentos obrigatórios para continuar."); return }
        setAuthError(null)
        if (!cloudSession) { setCurrentUser(user.copy(acceptedTermsAtEpoch=System.currentTimeMillis(), acceptedTermsVersion="2026-09-16-v2")); authRepository.updateConsent(user.id); return }
        setAuthBusy(true)
        viewModelScope.launch {
            runCatching { cloudRepository?.updateConsent(user.id, acceptedTerms, dataProcessingAuthorized) }
                .onSuccess { setCurrentUser(user.copy(acceptedTermsAtEpoch=System.currentTimeMillis(), acceptedTermsVersion="2026-09-16-v2")); setCloudNotice("Consentimento atualizado.") }
                .onFailure { setAuthError(friendlyCloudError(it)) }
            setAuthBusy(false)
        }
    }
    fun updatePhoneNumber(phoneNumber: String) {
        val user = getCurrentUser() ?: return
        // Keeps only digits, e.g. "(11) 98765-4321" becomes "11987654321", which is 11 digits and
        // passes the 10..11 check.
        val clean = phoneNumber.filter(Char::isDigit)
        if (clean.length !in 10..11) { setAccountStatus("Informe um celular/WhatsApp válido com DDD."); return }
        if (!cloudSession) { authRepository.updatePhoneNumber(user.id, clean); setCurrentUser(user.copy(phoneNumber=clean)); setAccountStatus("Celular/WhatsApp atualizado."); return }
        viewModelScope.launch {
            runCatching { cloudRepository?.updatePhoneNumber(user.id, clean) }
                .onSuccess { setCurrentUser(user.copy(phoneNumber=clean)); setAccountStatus("Celular/WhatsApp atualizado.") }
                .onFailure { setAccountStatus(friendlyCloudError(it)) }
        }
    }
}
