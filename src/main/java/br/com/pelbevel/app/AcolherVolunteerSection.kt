/*
 * Drives the volunteer side of Acolher with per-user holders for the enabled flag, the active
 * contact, the open requests, the next page cursor and a pending confirmation. A background effect
 * starts with the section, and the buttons launch suspend helpers that fill the same holders from
 * the gateway answer. Offering, closing and leaving call nothing at once. Each stores an action in
 * confirmAction, and only the confirm button passes it on to runVolunteerAction. Each call sets
 * busy, which disables the action buttons, and leaves any error in message.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Acolher for volunteer psychologists: enable volunteering, the open requests page by page,
 * an offer on one, the active contact to close, and leaving. Each action is confirmed first.
 */
@Composable
internal fun AcolherVolunteerSection(vm: ConsistenciaViewModel, user: LocalUser) {
    if (!vm.isCloudSession) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember(user.id) { mutableStateOf(false) }
    val message = remember(user.id) { mutableStateOf<String?>(null) }
    val enabled = remember(user.id) { mutableStateOf(false) }
    val active = remember(user.id) { mutableStateOf<JSONObject?>(null) }
    val rows = remember(user.id) { mutableStateOf(emptyList<JSONObject>()) }
    val nextCursor = remember(user.id) { mutableStateOf<String?>(null) }
    // Holds LEAVE, CLOSE or the id of a request row; the prompt text below reads any other value
    // as an offer on that id.
    val confirmAction = remember(user.id) { mutableStateOf<String?>(null) }
    LaunchedEffect(user.id) { acolherVolunteerPolling(context, user, busy, message, enabled, active, rows, nextCursor) }

    Text("Consistência Acolher", style = MaterialTheme.typography.titleMedium)
    confirmAction.value?.let { action ->
        Text(
            when (action) {
                "LEAVE" -> "Deixar o voluntariado? Uma oferta sem resposta volta para a fila."
                "CLOSE" -> "Encerrar o contato atual?"
                else -> "Oferecer acolhimento gratuito a este pedido? A pessoa verá seu nome e CRP e decide se aceita."
            },
        )
        Button(enabled = !busy.value, onClick = {
            scope.launch { runVolunteerAction(action, context, user, busy, message, enabled, active, rows, nextCursor, confirmAction) }
        }) { Text("Sim, confirmar") }
        // Cancelling only clears the pending action, since nothing has been sent yet.
        TextButton(onClick = { confirmAction.value = null }) { Text("Cancelar") }
    }
    // Until the server reports the user as enabled, only the enable button shows; the request
    // list, paging and leave option stay hidden.
    if (!enabled.value) {
        Text("Ofereça um primeiro acolhimento gratuito (pro bono) a quem não pode custear o atendimento agora.")
        Button(enabled = !busy.value, onClick = {
            scope.launch { acolherVolunteerEnable(context, user, busy, message, enabled, active, rows, nextCursor) }
        }) { Text("Quero ser voluntário") }
    } else {
        active.value?.let { contact ->
            if (contact.optString("status") == "MATCHED") {
                Text("Contato liberado: ${contact.optString("patientName")} · ${contact.optString("contact")}")
            } else {
                Text("Oferta enviada. Aguardando a resposta da pessoa.")
            }
            AcolherRequestText(contact)
            OutlinedButton(enabled = !busy.value, onClick = { confirmAction.value = "CLOSE" }) { Text("Encerrar contato") }
        }
        Text("Pedidos abertos", style = MaterialTheme.typography.titleSmall)
        if (rows.value.isEmpty()) Text("Nenhum pedido aberto no momento.")
        rows.value.forEach { row ->
            AcolherRequestText(row)
            OutlinedButton(enabled = !busy.value, onClick = { confirmAction.value = row.getString("id") }) { Text("Oferecer acolhimento") }
        }
        // The button appears only while a cursor is kept, and the page fetch is passed that cursor
        // together with the rows and cursor holders.
        nextCursor.value?.let { cursor ->
            OutlinedButton(enabled = !busy.value, onClick = {
                scope.launch { acolherVolunteerFetchPage(context, user, cursor, busy, message, rows, nextCursor) }
            }) { Text("Carregar mais pedidos") }
        }
        OutlinedButton(enabled = !busy.value, onClick = {
            scope.launch { acolherVolunteerLoad(context, user, busy, message, enabled, active, rows, nextCursor) }
        }) { Text("Atualizar pedidos") }
        TextButton(onClick = { confirmAction.value = "LEAVE" }) { Text("Sair do voluntariado") }
    }
    message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
private fun AcolherRequestText(request: JSONObject) {
    Text("${request.optString("city")}/${request.optString("state")}: ${request.optString("conditions")}")
    Text("Disponibilidade: ${request.optString("availability")}")
}

/**
 * Calls the volunteer's Acolher endpoint (a GET of "volunteer" unless told) and sets every holder
 * from its answer {enabled, active, requests, nextCursor}: the rows start again at the first page.
 * A failure leaves the holders as they were and shows the gateway's message.
 */
internal suspend fun acolherVolunteerPerform(
    context: Context,
    user: LocalUser,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    enabled: MutableState<Boolean>,
    active: MutableState<JSONObject?>,
    rows: MutableState<List<JSONObject>>,
    nextCursor: MutableState<String?>,
    method: String = "GET",
    path: String = "volunteer",
    body: JSONObject? = null,
) {
    busy.value = true
    message.value = null
    try {
        val response = AcolherGateway.call(context, user.id, path, method, body)
        // The requests array is read first, and getJSONArray throws when it is missing, so such an
        // answer lands in the catch before any holder is changed.
        val arr = response.getJSONArray("requests")
        // optBoolean yields false when the key is absent, which shows the enable button again.
        enabled.value = response.optBoolean("enabled")
        active.value = response.optJSONObject("active")
        // The list is rebuilt from this answer alone, so rows from earlier pages are dropped; for
        // example, an answer with 3 requests leaves exactly 3 rows.
        rows.value = buildList { for (i in 0 until arr.length()) add(arr.getJSONObject(i)) }
        // As in acolherVolunteerFetchPage, a missing cursor or the text "null" ends paging.
        nextCursor.value = response.optString("nextCursor").takeIf { it.isNotBlank() && it != "null" }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = e.message
    } finally {
        busy.value = false
    }
}
