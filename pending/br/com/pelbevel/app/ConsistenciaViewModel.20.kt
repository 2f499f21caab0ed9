package br.com.pelbevel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {
    private var dataRepository: LocalDataRepository? = null

    private fun openLocalUserData(userId: String) {
        openLocalCache(userId)
    }

    private fun openLocalCache(userId: String) {
        // Replaces any earlier repository, so later loads read this userId's data.
        dataRepository = LocalDataRepository(getApplication(), userId)
        setCheckIns(dataRepository?.loadCheckIns() ?: emptyList())
        setGoals(dataRepository?.loadGoals() ?: emptyList())
    }

    // Maps a cloud failure to a user-facing message based on keywords in its text.
    private fun friendlyCloudError(error: Throwable): String {
        // A null message becomes empty and reaches only the type and fallback branches;
        // lowercasing makes keyword matching case-insensitive.
        val message = error.message.orEmpty().lowercase()
        // Branches are checked in order, so a message with both "invalid password" and "network"
        // gets the password text.
        return when {
            "password" in message && "invalid" in message -> "Senha inválida."
            "email" in message && ("already" in message || "use" in message) -> "Este e-mail já possui uma conta."
            "network" in message -> "Sem conexão com a internet."
            "credential" in message || "malformed" in message -> "E-mail ou senha incorretos."
            error is IllegalArgumentException -> error.message ?: "Confira os dados informados."
            else -> error.message?.take(180) ?: "Não foi possível concluir a operação em nuvem."
        }
    }
}
