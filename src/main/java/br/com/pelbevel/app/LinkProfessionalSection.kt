package br.com.pelbevel.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * The patient's psychologist: link by code with what to share, the linked psychologist's
 * card, and revoking the link.
 */
@Composable
internal fun LinkProfessionalSection(vm: ConsistenciaViewModel, user: LocalUser) {
    // Read so that a link made or ended recomposes this section.
    vm.sharingRevision
    val sharing = vm.currentSharing()
    var code by remember(user.id, sharing) { mutableStateOf(sharing?.professionalCode.orEmpty()) }
    var shareSummary by remember(user.id, sharing) { mutableStateOf(sharing?.shareSummary ?: true) }
    var shareTrends by remember(user.id, sharing) { mutableStateOf(sharing?.shareTrends ?: true) }
    var shareGoals by remember(user.id, sharing) { mutableStateOf(sharing?.shareGoals ?: true) }
    var message by remember(user.id) { mutableStateOf<String?>(null) }
    Text("Meu psicólogo", style = MaterialTheme.typography.titleMedium)
    if (sharing != null) {
        LinkedProfessionalProfile(
            accountId = user.id,
            professionalId = sharing.professionalId,
            fallback = vm.professionalProfile(sharing.professionalId),
            fallbackName = sharing.professionalDisplayName.ifBlank { "Psicólogo(a)" },
            cloudSession = vm.isCloudSession,
        )
        val shared = listOfNotNull(
            "resumo".takeIf { sharing.shareSummary },
            "tendências".takeIf { sharing.shareTrends },
            "metas".takeIf { sharing.shareGoals },
        )
        Text("Compartilhando: " + shared.joinToString(", ").ifBlank { "nada por enquanto" })
        OutlinedButton(onClick = vm::revokeProfessional) { Text("Revogar acesso") }
    }
    OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Código do psicólogo") }, singleLine = true)
    FilterChip(shareSummary, { shareSummary = !shareSummary }, label = { Text("Resumo da sessão") })
    FilterChip(shareTrends, { shareTrends = !shareTrends }, label = { Text("Tendências dos check-ins") })
    FilterChip(shareGoals, { shareGoals = !shareGoals }, label = { Text("Minhas metas") })
    Button(onClick = { message = vm.linkProfessional(code, shareSummary, shareTrends, shareGoals) }) {
        Text("Autorizar compartilhamento")
    }
    message?.let { Text(it) }
    vm.sharingStatus?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
}
