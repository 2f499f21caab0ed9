/*
 * Shows a linked professional's profile card. With a cloud session it loads the presentation
 * through ProfessionalProfileGateway and shows avatar, name, CRP and details from it. Without one
 * it uses the local fallback user. Both reload buttons increment a token that restarts the loading
 * effect, and ProfessionalPresentationDetails draws the approach and skills for either source.
 */
package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

/**
 * Each section appears only when it has content, so a blank approach and an empty skills list
 * together draw nothing.
 */
@Composable
internal fun ProfessionalPresentationDetails(
    approach: String,
    skills: List<String>
) {
    if (approach.isNotBlank()) {
        Text(
            "Abordagem",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge
        )
        Text(approach, style = MaterialTheme.typography.bodyMedium)
    }
    if (skills.isNotEmpty()) {
        Text(
            "Habilidades e áreas de atuação",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge
        )
        skills.forEach { skill ->
            Text("• $skill", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
internal fun LinkedProfessionalProfile(
    accountId: String,
    professionalId: String,
    fallback: LocalUser?,
    fallbackName: String,
    cloudSession: Boolean
) {
    val context = LocalContext.current
    // All state is keyed on account and professional, so switching either resets profile, error
    // and reload count; toggling cloudSession alone keeps error and reload count, and leaving the
    // cloud session drops the loaded profile.
    var profile by remember(accountId, professionalId) {
        mutableStateOf<ProfessionalPresentation?>(null)
    }
    var error by remember(accountId, professionalId) { mutableStateOf<String?>(null) }
    // Starts true in a cloud session so the first frame already shows the loading text before the
    // effect gets to run.
    var loading by remember(accountId, professionalId) { mutableStateOf(cloudSession) }
    var reloadToken by remember(accountId, professionalId) { mutableStateOf(0) }
    // Any change to these keys cancels a running load and starts the effect again; bumping
    // reloadToken is how the buttons force a fresh load.
    LaunchedEffect(accountId, professionalId, cloudSession, reloadToken) {
        if (cloudSession) {
            loading = true
            // Clearing the old profile means a reload briefly shows fallback data and hides the
            // details until the new result arrives.
            profile = null
            error = null
            try {
                profile = ProfessionalProfileGateway.load(
                    context.applicationContext,
                    professionalId
                )
            } catch (cancelled: CancellationException) {
                // Rethrowing lets the coroutine end normally when the keys change or the
                // composable leaves, instead of showing the cancellation as a load error.
                throw cancelled
            } catch (e: Exception) {
                val message = e.message
                // Only known user-facing messages are shown as-is; anything else gets a generic text
                error = when (message) {
                    "Este perfil não está disponível para sua conta.",
                    "Aguarde um pouco e tente novamente.",
                    "Sua sessão expirou. Entre novamente." -> message
                    else -> "Não foi possível carregar o perfil. Tente novamente."
                }
            } finally {
                // Runs on success, failure and cancellation, so loading is never left true and the
                // buttons are enabled again.
                loading = false
            }
        } else {
            profile = null
        }
    }
    // Example: when the profile is not loaded and fallback is null, the name shown is
    // fallbackName.
    val displayName = profile?.name ?: fallback?.name ?: fallbackName
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (cloudSession) {
            // Keying creates a fresh avatar for each account/professional pair, so no state from
            // the previous person carries over; a null photoVersion hashes to 0.
            key(accountId, professionalId) {
                SecurePatientAvatar(
                    patientId = professionalId,
                    patientName = displayName,
                    modifier = Modifier.size(64.dp),
                    refreshKey = profile?.photoVersion.hashCode()
                )
            }
        }
        Column(Modifier.weight(1f)) {
            Text(displayName, fontWeight = FontWeight.Bold)
            val number = profile?.crpNumber ?: fallback?.crpNumber.orEmpty()
            val region = profile?.crpRegion ?: fallback?.crpRegion.orEmpty()
            // Example: number "06/12345" is shown as-is; region "06" with number "12345" gives
            // "06/12345"; a blank region gives "12345"; both blank gives "" and hides the line.
            val crp = if (number.contains("/")) {
                number
            } else {
                listOf(region, number).filter(String::isNotBlank).joinToString("/")
            }
            if (crp.isNotBlank()) {
                Text("CRP $crp", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    if (loading) {
        Text("Carregando perfil…", style = MaterialTheme.typography.bodySmall)
    }
    // Outside a cloud session the details come from the fallback; inside one they appear only
    // after a successful load.
    if (!cloudSession) {
        ProfessionalPresentationDetails(
            approach = fallback?.professionalApproach.orEmpty(),
            skills = fallback?.professionalSkills.orEmpty()
        )
    }
    profile?.let { loaded ->
        ProfessionalPresentationDetails(
            approach = loaded.approach,
            skills = loaded.skills
        )
    }
    // Hidden while an error is shown, because the error block below has its own retry button; both
    // buttons are disabled during a load.
    if (cloudSession && error == null) {
        TextButton(
            onClick = { reloadToken += 1 },
            enabled = !loading,
            content = { Text("Atualizar perfil") }
        )
    }
    error?.let { message ->
        Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        TextButton(
            onClick = { reloadToken += 1 },
            enabled = !loading,
            content = { Text("Tentar novamente") }
        )
    }
}
