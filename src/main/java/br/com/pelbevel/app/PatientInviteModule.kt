/*
 * Renders the patient-invite flow in Compose, for invited patients and for approved professionals.
 * On the patient side, a welcome dialog and an acceptance screen both read a stored token from
 * PatientInviteStore and load a preview through PatientInviteGateway.preview in a LaunchedEffect.
 * They then pick titles and explanations by case-insensitive substring matches on the failure
 * message. On the professional side, a button opens a composer dialog that gets a link from
 * createPatientInviteLink and builds a shareable message with PatientInviteMessage.compose.
 * Acceptance and link creation are handed MutableState holders, so the helpers write their results
 * straight into this UI's state.
 */
package br.com.pelbevel.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Non-dismissable dialog: onDismissRequest does nothing, so only the confirm button closes it, and
 * that button appears only after the preview call finishes.
 */
@Composable
fun PatientInviteWelcomeDialog() {
    val context = LocalContext.current
    // The token is read once and remembered; a missing one becomes an empty string that is still
    // passed to preview.
    val token = remember { PatientInviteStore.token(context).orEmpty() }
    var open by remember { mutableStateOf(true) }
    var professional by remember { mutableStateOf<InviteProfessional?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on a remembered token, so the preview loads once while this composable stays in
    // composition; loading is cleared in both outcomes so the confirm button can appear.
    LaunchedEffect(token) {
        PatientInviteGateway.preview(context, token).onSuccess {
            professional = it
            error = null
            loading = false
        }.onFailure {
            // An exception without a message gets this fallback, which contains none of the
            // matched keywords and so falls to the generic title.
            error = it.message ?: "Convite inválido."
            loading = false
        }
    }

    // Once closed, nothing is emitted; open is remembered, so the dialog stays closed for as long
    // as this composable remains in composition.
    if (!open) return

    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            if (!loading) {
                // On error the stored token is cleared before closing; on success it is left in
                // the store, matching the body text saying the invite is kept for later
                // confirmation.
                TextButton(
                    onClick = {
                        if (error != null) PatientInviteStore.clear(context)
                        open = false
                    }
                ) { Text(if (error != null) "Ir para o Consistência" else "Continuar") }
            }
        },
        title = {
            Text(
                when {
                    // The first matching branch wins, so a message containing both "expir" and
                    // "cancel" gets the expired title.
                    error?.contains("expir", true) == true -> "Este convite expirou"
                    error?.contains("utilizado", true) == true -> "Este convite já foi utilizado"
                    error?.contains("cancel", true) == true -> "Este convite foi cancelado"
                    error != null -> "Não foi possível usar este convite"
                    else -> "Você foi convidado para o Consistência"
                }
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Three states: loading, error or preview. Text returns Unit, which is non-null,
                // so the elvis run block executes only when error is null.
                if (loading) {
                    Text("Carregando convite…")
                } else error?.let {
                    Text(
                        when {
                            it.contains("expir", true) -> "O prazo deste convite terminou. Solicite um novo convite ao profissional."
                            it.contains("utilizado", true) -> "Por segurança, cada convite do Consistência pode ser utilizado apenas uma vez."
                            it.contains("cancel", true) -> "Este convite não está mais disponível. Solicite um novo convite ao profissional."
                            else -> it
                        }
                    )
                } ?: run {
                    // Professional details render only when the preview succeeded; the account
                    // prompt below is shown either way.
                    professional?.let { p ->
                        Text(p.name)
                        Text("Psicólogo")
                        // The CRP line is omitted for a blank CRP rather than showing an empty
                        // label.
                        if (p.crp.isNotBlank()) Text("CRP ${p.crp}")
                        if (p.verified) Text("✓ Profissional verificado")
                    }
                    Text("Crie sua conta ou entre. O convite será mantido para você confirmar o vínculo depois.")
                }
            }
        }
    )
}

/**
 * Lets a signed-in patient confirm the invite and bind the professional to their account. No
 * separate loading flag is kept: while the preview loads, neither error nor professional is set,
 * so the default title and the "Carregando" status show.
 */
@Composable
fun PatientInviteAcceptanceScreen(
    vm: ConsistenciaViewModel,
    user: LocalUser,
    onFinished: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = remember { PatientInviteStore.token(context).orEmpty() }
    var professional by remember { mutableStateOf<InviteProfessional?>(null) }
    // The state holders go to acceptPatientInvite.
    val statusState = remember { mutableStateOf("Carregando convite…") }
    // Delegating to the same MutableState handed to acceptPatientInvite means the helper's writes
    // to status, working and accepted recompose this screen directly.
    var status by statusState
    val workingState = remember { mutableStateOf(false) }
    var working by workingState
    val acceptedState = remember { mutableStateOf(false) }
    var accepted by acceptedState
    var error by remember { mutableStateOf<String?>(null) }

    // Both outcomes blank status, which removes the loading text; the error or the professional
    // details then take over the layout.
    LaunchedEffect(token) {
        PatientInviteGateway.preview(context, token).onSuccess {
            professional = it
            status = ""
            error = null
        }.onFailure {
            error = it.message ?: "Convite inválido."
            status = ""
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The error branch replaces the whole screen content. Here "utilizado" is checked before
        // "expir", so a message containing both reads as used, whereas the welcome dialog would
        // call it expired.
        error?.let {
            Text(
                when {
                    it.contains("utilizado", true) -> "Este convite já foi utilizado"
                    it.contains("expir", true) -> "Este convite expirou"
                    it.contains("cancel", true) -> "Este convite foi cancelado"
                    else -> "Não foi possível usar este convite"
                }
            )
            Text(
                when {
                    // Unlike the dialog, the used-invite text adds that an already confirmed link
                    // needs no further action.
                    it.contains("utilizado", true) -> "Por segurança, cada convite do Consistência pode ser utilizado apenas uma vez. Se o vínculo já foi confirmado, basta continuar usando o aplicativo."
                    it.contains("expir", true) -> "O prazo deste convite terminou. Solicite um novo convite ao profissional."
                    it.contains("cancel", true) -> "Este convite não está mais disponível. Solicite um novo convite ao profissional."
                    else -> it
                }
            )
            // Clears the stored token before leaving, so a failed invite is not offered again.
            Button(
                onClick = {
                    PatientInviteStore.clear(context)
                    onFinished()
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Ir para o Consistência") }
        } ?: run {
            // Title switches once acceptPatientInvite sets accepted to true.
            Text(
                if (accepted) "✓ Vínculo realizado"
                else "Você foi convidado para o Consistência"
            )

            professional?.let { p ->
                Text(p.name)
                Text("Psicólogo")
                if (p.crp.isNotBlank()) Text("CRP ${p.crp}")
                if (p.verified) Text("✓ Profissional verificado")
            }

            // Confirm and decline exist only before acceptance and only after a professional was
            // loaded, so nothing can be confirmed during loading.
            if (!accepted && professional != null) {
                Text("Ao confirmar, este profissional será vinculado à sua conta. Você continuará decidindo separadamente quais informações deseja compartilhar.")

                Button(
                    enabled = !working,
                    onClick = {
                        working = true
                        scope.launch {
                            // On failure, accepted stays false and the confirm button remains, so
                            // the user can retry. The error appears in status, and working is
                            // cleared after either outcome.
                            acceptPatientInvite(context, token, vm, acceptedState, statusState, workingState)
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (working) "Confirmando…" else "Confirmar vínculo") }

                // Disabled while working, so the token cannot be cleared while acceptance is in
                // flight.
                OutlinedButton(
                    enabled = !working,
                    onClick = {
                        PatientInviteStore.clear(context)
                        onFinished()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Agora não") }
            }

            // Shows the text the helper writes through statusState, such as an acceptance error.
            if (status.isNotBlank()) Text(status)
            // After acceptance, onFinished is called directly; this screen does not clear the
            // stored token on that path.
            if (accepted) {
                Button(
                    onClick = onFinished,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Continuar") }
            }
        }
    }
}

/**
 * Entry point for professionals to invite a patient; inviting requires both the caller's enabled
 * flag and an APPROVED professional status.
 */
@Composable
fun PatientInviteButton(user: LocalUser, enabled: Boolean) {
    // remember is keyed on user.id, so switching users resets the dialog to closed.
    var open by remember(user.id) { mutableStateOf(false) }
    val canInvite = enabled && user.professionalStatus == ProfessionalStatus.APPROVED

    Button(
        onClick = { open = true },
        enabled = canInvite,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("Convidar paciente")
    }

    // canInvite is checked again, so the dialog disappears whenever the user stops qualifying even
    // with open still true, and reappears if they qualify again.
    if (open && canInvite) {
        // key(user.id) gives the composer fresh remembered fields for each user, so one user's
        // draft never shows for another.
        key(user.id) {
            PatientInviteComposerDialog(
                user = user,
                onDismiss = { open = false }
            )
        }
    }
}

/**
 * Two modes, chosen by whether a link exists: a generate button first, then a preview plus share
 * and copy actions. The name and opening fields stay editable in both modes.
 */
@Composable
private fun PatientInviteComposerDialog(
    user: LocalUser,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var patientName by remember { mutableStateOf("") }
    var opening by remember {
        mutableStateOf(PatientInviteMessage.DEFAULT_OPENING)
    }
    // The state holders go to createPatientInviteLink.
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    // The nullable type lets the helper store null; orEmpty maps it to blank, so both null and ""
    // show the generate button.
    val linkState = remember { mutableStateOf<String?>("") }
    val link = linkState.value.orEmpty()
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    // Rebuilt on every recomposition, so editing the name or opening after the link exists updates
    // the preview and whatever is shared or copied next.
    val message =
        if (link.isBlank()) "" else
            PatientInviteMessage.compose(user.name, user.crpNumber, patientName, opening, link)

    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        confirmButton = {
            TextButton(onClick = onDismiss, enabled = !loading) { Text("Fechar") }
        },
        title = { Text("Convidar paciente") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(user.name, style = MaterialTheme.typography.titleMedium)
                user.crpNumber?.takeIf { it.isNotBlank() }?.let {
                    Text("CRP $it")
                }

                OutlinedTextField(
                    value = patientName,
                    onValueChange = {
                        patientName = it.take(120)
                        status = ""
                    },
                    label = { Text("Nome do(a) paciente") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                OutlinedTextField(
                    value = opening,
                    onValueChange = {
                        opening = it.take(600)
                        status = ""
                    },
                    label = { Text("Mensagem de abertura") },
                    maxLines = 6,
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth()
                )

                // A blank link means nothing has been generated yet, so the form offers generation
                // instead of the preview.
                if (link.isBlank()) {
                    Button(
                        enabled = !loading,
                        onClick = {
                            loading = true
                            status = ""
                            scope.launch {
                                // create takes no name or opening, so the link does not depend
                                // on the message text. Loading is reset after either outcome.
                                createPatientInviteLink(context, linkState, statusState, loadingState)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(if (loading) "Gerando convite…" else "Gerar convite e ver prévia")
                    }
                } else {
                    Text("Prévia da mensagem", style = MaterialTheme.typography.titleSmall)
                    SelectionContainer {
                        Text(message)
                    }

                    Button(
                        onClick = {
                            try {
                                // Sends the composed message through the system share chooser; any
                                // Throwable from starting the activity is caught and shown as
                                // status instead of crashing.
                                context.startActivity(
                                    Intent.createChooser(
                                        Intent(Intent.ACTION_SEND).apply {
                                            type = "text/plain"
                                            putExtra(Intent.EXTRA_TEXT, message)
                                        },
                                        "Compartilhar convite"
                                    )
                                )
                            } catch (_: Throwable) {
                                status = "Não foi possível abrir o compartilhamento."
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Compartilhar mensagem") }

                    OutlinedButton(
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Convite Consistência", message))
                            status = "Mensagem copiada."
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Copiar mensagem") }

                    OutlinedButton(
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Link Consistência", link))
                            status = "Link copiado."
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Copiar somente link") }

                    // This resets only local state: it clears the link and patient name but keeps
                    // the opening text. The next tap calls create again for a new link.
                    TextButton(
                        onClick = {
                            linkState.value = ""
                            patientName = ""
                            status = ""
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Gerar novo convite") }
                }

                if (status.isNotBlank()) Text(status, modifier = Modifier.padding(top = 4.dp))
            }
        }
    )
}
