package br.com.pelbevel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.util.Locale

class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepository = LocalAuthRepository(application)
    private val cloudRepository = FirebaseCloudRepository.tryCreate(application)
    private var cloudSession = false

    fun updateProfessionalProfile(
        name: String,
        phoneNumber: String,
        approach: String,
        skillsText: String,
        onResult: (Boolean) -> Unit
    ) {
        val user = currentUser ?: run {
            setAccountStatus("Não foi possível identificar a conta atual.")
            onResult(false)
            return
        }
        val cleanName = name.trim()
        val cleanPhone = phoneNumber.filter(Char::isDigit)
        if (cleanName.length < 2) {
            setAccountStatus("Informe seu nome completo.")
            onResult(false)
            return
        }
        // Only digits count, so "(11) 98765-4321" becomes 11 digits: a two-digit DDD plus an 8- or
        // 9-digit number.
        if (cleanPhone.length !in 10..11) {
            setAccountStatus("Informe um celular/WhatsApp válido com DDD.")
            onResult(false)
            return
        }
        val cleanApproach = approach.trim()
        val skills = skillsText
            .lines()
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinctBy { it.lowercase(Locale.ROOT) }
        // Limits apply after trimming and case-insensitive deduplication, so repeated skills do
        // not count toward the ten.
        if (cleanName.length > 120 || cleanApproach.length > 160 || skills.size > 10 || skills.any { it.length > 80 }) {
            setAccountStatus("Use até 160 caracteres na abordagem e até 10 habilidades de 80 caracteres.")
            onResult(false)
            return
        }
        setAccountStatus("Salvando dados profissionais...")
        if (!cloudSession) {
            // The local path keeps the stored address and birth date, with null stored as an empty
            // string.
            authRepository.updatePatientProfile(user.id, cleanName, user.address.orEmpty(), user.birthDate.orEmpty())
            authRepository.updatePhoneNumber(user.id, cleanPhone)
            authRepository.updateProfessionalPresentation(user.id, cleanApproach, skills)
            setCurrentUser(
                user.copy(
                    name = cleanName,
                    phone = cleanPhone,
                    approach = cleanApproach,
                    skills = skills
                )
            )
            setAccountStatus("Dados profissionais atualizados.")
            onResult(true)
            return
        }
        viewModelScope.launch {
            runCatching {
                // A missing cloud repository throws inside runCatching and is reported through
                // onFailure, not thrown to the caller.
                val repository = cloudRepository ?: error("Conexão em nuvem indisponível.")
                ProfessionalProfileGateway.save(getApplication<Application>().applicationContext, cleanName, cleanPhone, cleanApproach, skills)
                // A null refresh falls back to the locally built copy, so the save still counts as
                // a success.
                repository.forceRefreshCurrentProfile() ?: user.copy(
                    name = cleanName,
                    phone = cleanPhone,
                    approach = cleanApproach,
                    skills = skills
                )
            }.onSuccess { updated ->
                // Ignore the result if the user switched accounts meanwhile
                if (currentUser?.id == user.id) {
                    setCurrentUser(updated)
                    setAccountStatus("Dados profissionais atualizados.")
                    onResult(true)
                }
            }.onFailure { error ->
                if (currentUser?.id == user.id) {
                    setAccountStatus(friendlyCloudError(error))
                    onResult(false)
                }
            }
        }
    }
}
