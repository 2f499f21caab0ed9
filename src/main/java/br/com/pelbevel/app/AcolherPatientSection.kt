/*
 * Drives the patient side of Acolher from per-user state holders that this screen creates and
 * hands to suspend helpers, which fill them from the gateway. A background effect starts with the
 * section. The form posts a JSON body built from five text fields and four checkboxes. The status
 * view turns the kept request JSON into text and buttons whose action strings are dispatched back
 * here. Every call goes through busy, message, request and loaded, so while one runs the action
 * buttons are disabled, and its error shows at the bottom. Two flags toggle the form and the
 * status view, and the request button shows only when both are off.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Acolher for patients: the request form, the request with a volunteer's offer to accept or
 * decline, the contact once accepted, and withdrawal.
 */
@Composable
internal fun AcolherPatientSection(vm: ConsistenciaViewModel, user: LocalUser) {
    // Outside a cloud session nothing is shown and no polling starts, since this return comes
    // before the effect.
    if (!vm.isCloudSession) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every holder is keyed on the user id, so switching user discards the form, the kept request
    // and any pending confirmation instead of showing one user's data to another.
    val busy = remember(user.id) { mutableStateOf(false) }
    val message = remember(user.id) { mutableStateOf("") }
    val request = remember(user.id) { mutableStateOf<JSONObject?>(null) }
    val loaded = remember(user.id) { mutableStateOf(false) }
    val showForm = remember(user.id) { mutableStateOf(false) }
    val showStatus = remember(user.id) { mutableStateOf(false) }
    val withdrawConfirmation = remember(user.id) { mutableStateOf(false) }
    // Index order is fixed: the five fields match the labels list below and the body keys contact,
    // city, state, conditions and availability; the four checks likewise match checkLabels and the
    // consent keys.
    val fields = remember(user.id) { List(5) { mutableStateOf("") } }
    val checks = remember(user.id) { List(4) { mutableStateOf(false) } }
    // Keyed like the holders, so the effect is cancelled and restarted when the user changes, and
    // cancelled when the section leaves composition.
    LaunchedEffect(user.id) { pollAcolherPatient(showForm, context, user, busy, message, request, loaded) }

    Text("Consistência Acolher", style = MaterialTheme.typography.titleMedium)
    Text("Primeiro acolhimento gratuito com psicólogos voluntários, para quem não pode custear o atendimento agora.")
    if (!showForm.value && !showStatus.value) {
        Button(enabled = !busy.value, onClick = { showForm.value = true }) { Text("Pedir apoio") }
    }
    if (showForm.value) {
        val labels = listOf(
            "Contato: telefone com DDD ou e-mail", "Sua cidade", "Seu estado (UF)",
            "Sua condição (o que você tem vivido)", "Disponibilidade (dias e horários)",
        )
        labels.forEachIndexed { i, label ->
            OutlinedTextField(fields[i].value, { fields[i].value = it }, Modifier.fillMaxWidth(), label = { Text(label) })
        }
        val checkLabels = listOf(
            "Autorizo o uso destes dados para encontrar um psicólogo voluntário.",
            "Tenho 18 anos ou mais.",
            "Preciso de apoio porque não consigo custear o atendimento agora.",
            "Autorizo compartilhar meu contato com o psicólogo cuja oferta eu aceitar.",
        )
        checkLabels.forEachIndexed { i, label -> AcolherCheckRow(checks[i], label) }
        // Fields and checks are sent as they stand: the text is not trimmed here, and the checks
        // go as JSON true or false.
        Button(enabled = !busy.value, onClick = {
            val body = JSONObject()
                .put("contact", fields[0].value).put("city", fields[1].value).put("state", fields[2].value)
                .put("conditions", fields[3].value).put("availability", fields[4].value)
                .put("consent", checks[0].value).put("adult", checks[1].value)
                .put("supportDeclaration", checks[2].value).put("contactConsent", checks[3].value)
                .put("consentVersion", "acolher-20261004-v1")
            scope.launch { postAcolherPatient(body, showForm, showStatus, context, user, busy, message, request, loaded) }
        }) { Text("Enviar pedido") }
        TextButton(onClick = { showForm.value = false }) { Text("Cancelar") }
    }
    if (showStatus.value) {
        // The child only reports an action string; the coroutine is launched here, and any unknown
        // string, RELOAD included, falls back to a reload.
        AcolherPatientRequest(request, loaded.value, withdrawConfirmation, busy.value) { action ->
            scope.launch {
                when (action) {
                    "ACCEPT" -> acceptAcolherRequest(request, context, user, busy, message, loaded)
                    "DECLINE" -> declineAcolherRequest(request, context, user, busy, message, loaded)
                    "WITHDRAW" -> acolherPatientWithdraw(context, user, busy, message, request, loaded, withdrawConfirmation)
                    else -> reloadAcolherPatient(context, user, busy, message, request, loaded)
                }
            }
        }
        TextButton(onClick = { showStatus.value = false }) { Text("Voltar") }
    } else {
        // Opening the status view also closes the form, then loads the request so the view starts
        // from the server's answer.
        OutlinedButton(enabled = !busy.value, onClick = {
            showForm.value = false
            showStatus.value = true
            scope.launch { loadAcolherPatient(context, user, busy, message, request, loaded) }
        }) { Text("Ver solicitação") }
    }
    if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.error)
}

/** The patient's request as the server holds it, with the actions its status allows. */
@Composable
private fun AcolherPatientRequest(
    request: MutableState<JSONObject?>,
    loaded: Boolean,
    withdrawConfirmation: MutableState<Boolean>,
    busy: Boolean,
    onAction: (String) -> Unit,
) {
    val current = request.value
    if (current == null) {
        // loaded tells a finished lookup with no request apart from one still running: after an
        // answer of {"request": null}, request is null and loaded is true, so the no-request text
        // shows.
        Text(if (loaded) "Você não tem uma solicitação ativa." else "Carregando sua solicitação...")
        OutlinedButton(enabled = !busy, onClick = { onAction("RELOAD") }) { Text("Atualizar solicitação") }
        return
    }
    val status = current.optString("status")
    Text(
        when (status) {
            "OPEN" -> "Pedido recebido. Aguardando um psicólogo voluntário."
            "OFFERED" -> "Um psicólogo voluntário se ofereceu para acolher você."
            "MATCHED" -> "Contato liberado. O psicólogo voluntário vai falar com você."
            else -> "Este acolhimento foi encerrado."
        },
    )
    Text("${current.optString("city")}/${current.optString("state")} · ${current.optString("availability")}")
    current.optJSONObject("professional")?.let { professional ->
        Text("${professional.optString("name")} · CRP ${professional.optString("crp")}")
        professional.optString("phone").takeIf { it.isNotBlank() }?.let { Text("Telefone: $it") }
        professional.optString("email").takeIf { it.isNotBlank() }?.let { Text("E-mail: $it") }
    }
    if (status == "OFFERED") {
        Button(enabled = !busy, onClick = { onAction("ACCEPT") }) { Text("Aceitar e compartilhar meu contato") }
        OutlinedButton(enabled = !busy, onClick = { onAction("DECLINE") }) { Text("Recusar oferta") }
    }
    OutlinedButton(enabled = !busy, onClick = { onAction("RELOAD") }) { Text("Atualizar solicitação") }
    // Withdrawal is offered only while the request is live; for any other status, including an
    // empty one, the view ends after the refresh button.
    if (status !in setOf("OPEN", "OFFERED", "MATCHED")) return
    // Two steps: the first button only sets the flag, and the flag lives in the parent, so it
    // outlasts recomposition of this view.
    if (withdrawConfirmation.value) {
        Text("Desistir da solicitação? O pedido sai da fila e o contato deixa de ser compartilhado.")
        Button(enabled = !busy, onClick = { onAction("WITHDRAW") }) { Text("Confirmar desistência") }
        TextButton(onClick = { withdrawConfirmation.value = false }) { Text("Manter solicitação") }
    } else {
        TextButton(onClick = { withdrawConfirmation.value = true }) { Text("Desistir da solicitação") }
    }
}

@Composable
private fun AcolherCheckRow(checked: MutableState<Boolean>, label: String) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked.value, role = Role.Checkbox, onValueChange = { checked.value = it }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox takes no click handler; the whole row is toggleable with the checkbox role,
        // so tapping the label also flips the value and accessibility services read the row as one
        // checkbox.
        Checkbox(checked.value, onCheckedChange = null)
        Text(label, Modifier.weight(1f))
    }
}

/**
 * Calls the patient's Acolher endpoint (a GET of "me" unless told) and keeps its answer
 * {request: {...} | null} in [request]; [onSuccess] runs once the answer is kept. A failure leaves
 * the request as it was and shows the gateway's message.
 */
internal suspend fun performRequest(
    context: Context,
    user: LocalUser,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    request: MutableState<JSONObject?>,
    loaded: MutableState<Boolean>,
    method: String = "GET",
    path: String = "me",
    body: JSONObject? = null,
    onSuccess: () -> Unit = {},
) {
    busy.value = true
    message.value = ""
    try {
        // optJSONObject gives null when the key is missing or holds JSON null, which the status
        // view shows as no active request rather than as an error.
        request.value = AcolherGateway.call(context, user.id, path, method, body).optJSONObject("request")
        loaded.value = true
        onSuccess()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = e.message.orEmpty()
    } finally {
        busy.value = false
    }
}
